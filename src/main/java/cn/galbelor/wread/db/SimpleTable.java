/*
 * Stores JSON objects as text rows in two-column SQLite tables, one table per name passed in, such
 * as the subscribed-article cache and the favourite list. create and drop use the database the
 * caller passes, while the read and write methods fetch the shared one from AppInstances, so the
 * table must exist in that database before any of them run. Reads turn each row back into an Entry
 * holding the row id and a JSONObject, and queryAll also deletes rows whose text no longer parses.
 */
package cn.galbelor.wread.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.cydevex.util.LogEx;
import cn.galbelor.wread.background.AppInstances;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleTable {

    public static final String kTableSubscribedArticleCache = "subscribe_article_cache";

    public static final String kTableFavoriteArticle = "favor_article";

    private static final String kColID = "_id";

    private static final String kColData = "data";

    public static void create(SQLiteDatabase db, String tableName) {
        // The integer primary key makes _id the SQLite row id, so insert gets a fresh id assigned,
        // and the read methods can rely on _id being column 0 and data column 1.
        String sql = "create table if not exists " + tableName + "(" + kColID + " integer primary key, "
                + kColData + " text not null" + ");";
        db.execSQL(sql);
    }

    public static void drop(SQLiteDatabase db, String tableName) {
        String sql = "drop table if exists " + tableName;
        db.execSQL(sql);
    }

    public static long insert(String tableName, JSONObject data) {
        SQLiteDatabase db = AppInstances.getDB();
        ContentValues values = new ContentValues();
        values.put(kColData, data.toString());
        // Returns the new row id, or -1 if SQLite reports that the insert failed.
        return db.insert(tableName, null, values);
    }

    public static void replace(String tableName, long id, JSONObject data) {
        SQLiteDatabase db = AppInstances.getDB();
        ContentValues values = new ContentValues();
        values.put(kColID, id);
        values.put(kColData, data.toString());

        // REPLACE with an explicit _id overwrites the row with that id if one exists, and
        // otherwise inserts a new row under that id.
        db.replace(tableName, null, values);
    }

    public static void remove(String tableName, long entryID) {
        SQLiteDatabase db = AppInstances.getDB();
        String where = kColID + "=" + entryID;
        db.delete(tableName, where, null);
    }

    public static void removeAll(String tableName) {
        SQLiteDatabase db = AppInstances.getDB();
        db.delete(tableName, null, null);
    }

    public static ArrayList<Entry> queryAll(String tableName) {
        SQLiteDatabase db = AppInstances.getDB();
        ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<Long> invalidIDs = new ArrayList<>();
        String[] colms = new String[] {
                kColID, kColData
        };
        // Selecting all columns keeps the table's declared order, which the index-based getLong(0)
        // and getString(1) below depend on.
        Cursor cursor = db.query(tableName, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Entry entry = new Entry();
            entry.id = cursor.getLong(0);
            String jsonStr = cursor.getString(1);
            try {
                entry.data = new JSONObject(jsonStr);
            } catch (JSONException e) {
                LogEx.e("invalid data, id: " + entry.id);
                invalidIDs.add(entry.id);
                continue;
            }
            entries.add(entry);
        }
        cursor.close();

        // Rows whose text is not valid JSON are left out of the result and deleted here, so later
        // reads no longer meet them.
        if (!invalidIDs.isEmpty()) {
            db.beginTransaction();
            for (Long id : invalidIDs) {
                remove(tableName, id);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return entries;
    }

    public static Entry queryEntry(String tableName, long id) {
        SQLiteDatabase db = AppInstances.getDB();
        String whereClause = kColID + "=" + id;
        Entry entry = null;
        Cursor cursor = db.query(tableName, null, whereClause, null, null, null, null);
        if (cursor.moveToFirst()) {
            entry = new Entry();
            entry.id = cursor.getLong(0);
            String dataStr = cursor.getString(1);
            // A row with unparsable text is still returned, with data left null; the method
            // returns null only when no row has this id.
            try {
                entry.data = new JSONObject(dataStr);
            } catch (JSONException e) {

            }
        }
        cursor.close();

        return entry;
    }

    public static class Entry {
        public long id;
        public JSONObject data;
    }
}
