/*
 * Node in a profile's tree of actions. fromJSON builds the tree recursively from each "sub" array.
 * toSQL flattens it into insert statements, adding an icon row when the server date is newer.
 * fromDB rebuilds the tree by querying the children of each parent id in sort order. icon_create
 * and icon_update come only from JSON and stay 0 after fromDB.
 */
package com.eldalor;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAction {
	public int id;
	public int parent;
	public int icon;
	public int icon_create;
	public int icon_update;
	public String title;
	public String text;
	public String action;
	public int sort;
	public Vector<ProfileAction> actions;

	public ProfileAction() {
		this.actions = new Vector<ProfileAction>();
	}

	public static ProfileAction fromJSON(JSONObject data) throws JSONException {
		ProfileAction action = new ProfileAction();

		JSONObject obj = null;
		JSONArray arr = null;

		action.id = data.getInt("id");
		action.parent = data.getInt("parent");
		action.icon = data.getInt("icon");
		action.sort = data.getInt("sort");
		action.title = data.getString("title");
		action.text = data.getString("text");
		action.action = data.getString("action");
		action.icon_create = data.getInt("icon_create");
		action.icon_update = data.getInt("icon_update");

		// "sub" is required, and getJSONArray throws if it is missing; leaves have an empty array.
		arr = data.getJSONArray("sub");
		for (int a = 0; a < arr.length(); ++a) {
			obj = arr.getJSONObject(a);
			action.actions.addElement(ProfileAction.fromJSON(obj));
		}

		return action;
	}

	public Vector<String> toSQL(int profile, SparseIntArray icons) {
		Vector<String> sql = new Vector<String>();
		Vector<String> aux;
		// icon_create and icon_update are not columns of profile_actions; they only drive the
		// icons statement below.
		sql.addElement("INSERT OR REPLACE INTO profile_actions (id, profile, parent, icon, title, text, action, sort) VALUES (" + this.id + ", "
				+ profile + ", " + this.parent + ", " + this.icon + ", " + DatabaseUtils.sqlEscapeString(this.title) + ", "
				+ DatabaseUtils.sqlEscapeString(this.text) + ", " + DatabaseUtils.sqlEscapeString(this.action) + ", " + this.sort + ")");

		// Icon
		if (icons.get(this.icon) != 1) {
			int date = DB.getInstance().getIconUpdateDate(this.icon);
			if (date < this.icon_update) {
				sql.addElement("INSERT OR REPLACE INTO icons (id, d_create, d_update, download) VALUES (" + this.icon + ", " + this.icon_create
						+ ", " + this.icon_update + ", 1)");
			}
			// Marked even when no row was emitted, so the date lookup runs once per icon id per
			// map.
			icons.put(this.icon, 1);
		}

		// Sub-actions
		for (ProfileAction x : this.actions) {
			// The same map is passed to the children so they share the icon handling.
			aux = x.toSQL(profile, icons);
			sql.addAll(aux);
		}

		return sql;
	}

	public static Vector<ProfileAction> fromDB(int profile, int parent) {
		Vector<ProfileAction> results = new Vector<ProfileAction>();

		SQLiteDatabase db = DB.getInstance().getReadableDatabase();

		// ORDER BY sort keeps the siblings in display order.
		String sql = "SELECT * FROM profile_actions WHERE profile=" + profile + " AND parent=" + parent + " ORDER BY sort ASC";
		Cursor result = db.rawQuery(sql, new String[] {});

		if (result != null && result.getCount() > 0) {

			while (result.moveToNext()) {
				ProfileAction action = new ProfileAction();

				action.id = result.getInt(result.getColumnIndex("id"));
				action.parent = result.getInt(result.getColumnIndex("parent"));
				action.icon = result.getInt(result.getColumnIndex("icon"));
				action.title = result.getString(result.getColumnIndex("title"));
				action.text = result.getString(result.getColumnIndex("text"));
				action.action = result.getString(result.getColumnIndex("action"));
				action.sort = result.getInt(result.getColumnIndex("sort"));

				// One query per action loads its children, recursing until an action has no child
				// rows.
				action.actions = fromDB(profile, action.id);
				results.add(action);
			}
		}
		if (result != null)
			result.close();
		db.close();

		return results;
	}
}
