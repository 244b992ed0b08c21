/*
 * Profile record that moves between server JSON and the local SQLite tables. fromJSON fills it,
 * including its nested actions; toSQL turns it into INSERT OR REPLACE statements for the profile,
 * its actions and their icons; fromDB reads it back. Avatar, rating, votes and comments are
 * written to no column, so a profile loaded from the database keeps their defaults.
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

public class Profile {
	public int		id;
	public int		userId;
	public String	user;
	public String	language;
	public String	name;
	public String	description;
	public Vector<ProfileAction> actions;
	public int		cloned_from;
	public String	cloned_name;
	public int		eldalor;
	public int		is_public;
	public String	avatar;
	public double	rating;
	public int		comments;
	public int		votes;
	public int		d_create;
	public int		d_update;

	/**
	 * Starts with zero rating, votes and comments and an empty action list, because fromJSON sets
	 * those only when their keys are present.
	 */
	public Profile() {
		comments = 0;
		votes = 0;
		rating = 0;
		actions = new Vector<ProfileAction>();
	}

	public static Profile fromJSON(JSONObject data) throws JSONException {
		Profile profile = new Profile();

		JSONObject obj = null;
		JSONArray arr = null;

		profile.id = data.getInt("id");
		profile.cloned_from = data.getInt("cloned_from");
		// cloned_name is read only for clones (cloned_from nonzero); otherwise it stays an empty
		// string, never null.
		profile.cloned_name = "";
		profile.userId = data.getInt("userId");
		if (profile.cloned_from != 0)
			profile.cloned_name = data.getString("cloned_name");
		profile.d_create = data.getInt("d_create");
		profile.d_update = data.getInt("d_update");
		profile.language = data.getString("language");
		profile.user = data.getString("user");
		profile.name = data.getString("name");
		// JSON keys "default" and "public" map to the fields eldalor and is_public, and to the
		// SQL columns eldalor and public.
		profile.eldalor = data.getInt("default");
		profile.is_public = data.getInt("public");
		profile.description = data.getString("description");
		if (data.has("avatar"))
			profile.avatar = data.getString("avatar");

		// Rating
		if (data.has("rating")) {
			// Rating arrives as a two-element array of average and vote count; for example [4.5,
			// 12] gives rating 4.5 and votes 12.
			arr = data.getJSONArray("rating");
			profile.rating = arr.getDouble(0);
			profile.votes = arr.getInt(1);
		}

		// Comments
		if (data.has("comments")) {
			profile.comments = data.getInt("comments");
		}

		// Actions
		if (data.has("actions")) {
			arr = data.getJSONArray("actions");
			for (int a = 0; a < arr.length(); ++a) {
				obj = arr.getJSONObject(a);
				profile.actions.addElement(ProfileAction.fromJSON(obj));
			}
		}

		return profile;
	}

	/**
	 * Statements are ordered with the profile row first, then each action's rows, depth first.
	 */
	public Vector<String> toSQL() {
		Vector<String> sql = new Vector<String>();

		// Text fields are quoted with sqlEscapeString, while int fields are concatenated directly.
		sql.add("INSERT OR REPLACE INTO profiles (id, userId, user, language, name, description, cloned_from, cloned_name, eldalor, public, d_create, d_update) VALUES ("
				+ this.id
				+ ", "
				+ this.userId
				+ ", "
				+ DatabaseUtils.sqlEscapeString(this.user)
				+ ", "
				+ DatabaseUtils.sqlEscapeString(this.language)
				+ ", "
				+ DatabaseUtils.sqlEscapeString(this.name)
				+ ", "
				+ DatabaseUtils.sqlEscapeString(this.description)
				+ ", "
				+ this.cloned_from
				+ ", "
				+ DatabaseUtils.sqlEscapeString(this.cloned_name)
				+ ", "
				+ this.eldalor
				+ ", "
				+ this.is_public
				+ ", "
				+ this.d_create
				+ ", " + this.d_update + ")");

		// Actions & Icons
		Vector<String> aux;
		for (ProfileAction action : this.actions) {
			// Each top-level action gets a fresh map, so repeated icons are skipped only within
			// that action's own subtree.
			aux = action.toSQL(this.id, new SparseIntArray());
			sql.addAll(aux);
		}

		return sql;
	}

	public static Profile fromDB(int id) {
		// Loads the full action tree by default.
		return fromDB(id, true);
	}

	public static Profile fromDB(int id, boolean loadActions) {
		Profile profile;
		SQLiteDatabase db = DB.getInstance().getReadableDatabase();

		// Obtain the profile
		String sql = "SELECT * FROM profiles WHERE id=" + id;
		// The id is an int, so it is concatenated without quoting.
		Cursor result = db.rawQuery(sql, new String[] {});

		// Returns null when no row matches the id.
		if (result != null && result.getCount() != 0) {
			result.moveToFirst();
			profile = fromDB(result, loadActions);

			result.close();
			db.close();

			return profile;
		}
		return null;
	}

	public static Profile fromDB(Cursor result, boolean loadActions) {
		Profile profile = new Profile();

		profile.id = result.getInt(result.getColumnIndex("id"));
		profile.user = result.getString(result.getColumnIndex("user"));
		profile.userId = result.getInt(result.getColumnIndex("userId"));
		profile.language = result.getString(result.getColumnIndex("language"));
		profile.name = result.getString(result.getColumnIndex("name"));
		profile.description = result.getString(result.getColumnIndex("description"));
		profile.cloned_from = result.getInt(result.getColumnIndex("cloned_from"));
		profile.cloned_name = result.getString(result.getColumnIndex("cloned_name"));
		profile.eldalor = result.getInt(result.getColumnIndex("eldalor"));
		profile.is_public = result.getInt(result.getColumnIndex("public"));
		profile.d_create = result.getInt(result.getColumnIndex("d_create"));
		profile.d_update = result.getInt(result.getColumnIndex("d_update"));

		// Load the actions
		if (loadActions) {
			// Top-level actions are stored with parent 0, and the recursive loader fills in the
			// levels below.
			profile.actions = ProfileAction.fromDB(profile.id, 0);
		}

		return profile;
	}

	@Override
	public String toString() {
		return "Profile name: " + this.name;
	}

	@Override
	public boolean equals(Object that) {
		// Two profiles are equal when their ids match; no other field is compared.
		return that != null && that instanceof Profile && ((Profile) that).id == this.id;
	}
}
