/*
 * SQLite helper, held as a process singleton, that stores downloaded profiles with their actions,
 * icon download state and autocomplete history. It must first be created with
 * getInstance(Context), which App does, before the no-argument getInstance is used. Every query
 * method is synchronized, opens the database, closes the cursor and database before returning, and
 * maps rows into Vectors or plain values. The count of public profiles is cached in profileCount,
 * and addProfile and deleteProfile reset it.
 */
package com.eldalor;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.Vector;

public class DB extends SQLiteOpenHelper {

    private static DB instance = null;

    /**
     * Result of getDownloadOrUpdate when a remote profile is compared with the stored copy.
     */
    public static enum ProfileDownloadUpdate { DO_NOTHING, UPDATE, DOWNLOAD }

    private static final String DATABASE_NAME = "eldalor.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Cached result of getProfileCount; null means it must be counted again.
     */
    public Integer profileCount;

    /**
     * Never creates the helper: returns null until getInstance(Context) has run.
     */
    public static DB getInstance(){
        synchronized(DB.class){
            if(instance == null)
                return null;
        }
        return instance;
    }

    public static DB getInstance(Context c){

        synchronized(DB.class){
            if(instance == null)
                instance = new DB(c);
        }

        return instance;
    }

    private DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created: it makes tables for profiles, profile actions
     * with parent and sort indexed together, icons with a download flag that defaults to 1, and
     * autocomplete phrases with hit counts.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        String query = "CREATE TABLE IF NOT EXISTS profiles (" +
                "id INTEGER PRIMARY KEY, " +
                "userId INTEGER, " +
                "user TEXT, " +
                "language TEXT, " +
                "name TEXT, " +
                "description TEXT, " +
                "cloned_from TEXT, " +
                "cloned_name TEXT, " +
                "eldalor INTEGER, " +
                "public INTEGER, " +
                "d_create INTEGER, " +
                "d_update INTEGER" +
                ");";
        db.execSQL(query);

        query = "CREATE INDEX profiles_index_eldalor ON profiles(eldalor);";
        db.execSQL(query);

        query = "CREATE INDEX profiles_index_public ON profiles(public);";
        db.execSQL(query);

        query = "CREATE INDEX profiles_index_userid ON profiles(userId);";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS  profile_actions " +
                "(id INTEGER PRIMARY KEY, " +
                "profile INTEGER, " +
                "parent INTEGER, " +
                "icon INTEGER, " +
                "title TEXT, " +
                "text TEXT, " +
                "action TEXT, " +
                "sort INTEGER);";
        db.execSQL(query);

        query = "CREATE INDEX profile_actions_index_parent_sort ON profile_actions(parent, sort);";
        db.execSQL(query);

        query = "CREATE TABLE IF NOT EXISTS  icons (" +
                "id INTEGER PRIMARY KEY, " +
                "d_create, " +
                "d_update, " +
                "download DEFAULT 1" +
                ");";
        db.execSQL(query);

        query = "CREATE INDEX icon_index_update ON icons(d_update);";
        db.execSQL(query);

        query = "CREATE INDEX icon_index_download ON icons(download);";
        db.execSQL(query);

        // frase is the primary key, so a phrase is stored once whatever its language, keeping the
        // language it was first added with.
        query = "CREATE TABLE IF NOT EXISTS  autocomplete " +
                "(frase TEXT PRIMARY KEY, " +
                "language TEXT, " +
                "hits INTEGER DEFAULT 0);";
        db.execSQL(query);

        query = "CREATE INDEX autocomplete_hits ON autocomplete(hits);";
        db.execSQL(query);

        query = "CREATE INDEX autocomplete_language ON autocomplete(language);";
        db.execSQL(query);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Counts only rows with public=1, the same rule ChangeProfile applies when refusing to delete
     * the last public profile.
     */
    public synchronized int getProfileCount(){
        if(profileCount != null)
            return profileCount;

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM profiles WHERE public=1", null);

        profileCount = cursor.getCount();

        cursor.close();
        db.close();

        return profileCount;
    }

    /**
     * The count cache is cleared first so the next getProfileCount sees the new rows; every
     * statement from Profile.toSQL runs inside one transaction.
     */
    public synchronized void addProfile(Profile profile){

        profileCount = null;

        Vector<String> queryes = profile.toSQL();

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        for (String q : queryes)
            db.execSQL(q);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

    }

    /**
     * Returns the icon's d_update, or -1 when no row has that id.
     */
    public synchronized int getIconUpdateDate(int icon_id){

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT d_update FROM icons WHERE id = " + icon_id, new String[]{});

        int res = -1;

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            res = c.getInt(0);
        }

        if(c != null)
            c.close();

        db.close();

        return res;
    }

    /**
     * Ids of icons still flagged download=1; clearDownloadFlag sets the flag to 0 once an icon is
     * handled.
     */
    public synchronized Vector<Integer> getIconsToDownload(){

        Vector<Integer> res = new Vector<Integer>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id FROM icons WHERE download=1", new String[]{});

        if (c != null && c.getCount() > 0) {
            while(c.moveToNext()){
                res.add(c.getInt(0));
            }
        }

        if(c != null)
            c.close();

        db.close();

        return res;
    }

    public synchronized void clearDownloadFlag(int icon){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE icons SET download=0 WHERE id=" + icon);
        db.close();
    }

    /**
     * Pairs are (language, id) of profiles with eldalor=1, in the order SQLite returns them.
     */
    public synchronized Vector<Pair<String, Integer>> getDefaultProfilesLanguageMap(){

        Vector<Pair<String, Integer>> res = new Vector<Pair<String, Integer>>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT id, language FROM profiles WHERE eldalor=1", new String[]{});

        if (c != null && c.getCount() > 0) {
            while(c.moveToNext()){
                res.add(new Pair<String, Integer>(c.getString(1), c.getInt(0)));
            }
        }

        if(c != null)
            c.close();

        db.close();

        return res;
    }

    /**
     * Returns public profiles plus private ones owned by the user id from Info, eldalor profiles
     * first and then sorted by name; each row is built with Profile.fromDB.
     */
    public synchronized Vector<Profile> getDownloadedProfiles(){

        Vector<Profile> res = new Vector<Profile>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM profiles WHERE public=1 OR (public=0 AND userId="
                + Info.getInstance().getUserId()
                + ") ORDER BY eldalor DESC, name ASC", new String[]{});

        if (c != null && c.getCount() > 0) {
            while(c.moveToNext()){
                res.add(Profile.fromDB(c, false));
            }
        }

        if(c != null)
            c.close();

        db.close();

        return res;
    }

    /**
     * Substring match: s is wrapped in %, so "bom" matches "muito bom dia". The most-hit phrases
     * come first, capped at AutoCompleteAdapter.LIMIT rows.
     */
    public synchronized Vector<String> getAutoComplete(String s, String language) {

        Vector<String> res = new Vector<String>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT frase, hits FROM autocomplete WHERE frase LIKE ?"
                + " AND language LIKE ? ORDER BY hits DESC, frase ASC LIMIT "
                + AutoCompleteAdapter.LIMIT, new String[]{"%" + s + "%", String.valueOf(language)});

        if (c != null && c.getCount() > 0) {
            while(c.moveToNext()){
                res.add(c.getString(0));
            }
        }

        if(c != null)
            c.close();

        db.close();

        return res;
    }

    /**
     * Inserts the phrase with hits 0 if it is absent, then increments it, so the first call leaves
     * hits=1 and each later call adds one.
     */
    public synchronized void addAutoComplete(String s, String language){

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        db.execSQL("INSERT OR IGNORE INTO autocomplete (frase, language) VALUES (?, ?)",
                new Object[]{s, String.valueOf(language)});
        db.execSQL("UPDATE autocomplete SET hits=hits+1 WHERE frase LIKE ?", new Object[]{s});

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public synchronized void clearAutoCompleteHistory(){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM autocomplete");
        db.close();
    }

    /**
     * With no stored row the result is DOWNLOAD; otherwise it is UPDATE when the remote d_update
     * is newer (stored 100, p.d_update 150), and DO_NOTHING when equal or older.
     */
    public synchronized ProfileDownloadUpdate getDownloadOrUpdate(Profile p){

        ProfileDownloadUpdate res = ProfileDownloadUpdate.DOWNLOAD;

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT d_update FROM profiles WHERE id=" + p.id, new String[]{});

        if (c != null && c.getCount() > 0) {

            c.moveToNext();

            int updated = c.getInt(0);

            res = p.d_update > updated ? ProfileDownloadUpdate.UPDATE : ProfileDownloadUpdate.DO_NOTHING;
        }

        if(c != null)
            c.close();

        db.close();

        return res;
    }

    /**
     * Deleta um perfil do banco de dados.
     */
    public synchronized void deleteProfile(Profile p){
        SQLiteDatabase db = DB.getInstance().getReadableDatabase();
        // Removes the profile row and its actions in one transaction, then clears the cached count
        // so getProfileCount counts again.
        db.beginTransaction();
        db.execSQL("DELETE FROM profiles WHERE id=" + p.id);
        db.execSQL("DELETE FROM profile_actions WHERE profile=" + p.id);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        profileCount = null;
    }
}
