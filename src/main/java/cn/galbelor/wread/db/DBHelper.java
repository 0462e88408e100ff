/*
 * Opens the local SQLite database and creates the subscribed-article cache table and the
 * favorite-article table the first time it is opened.
 */
package cn.galbelor.wread.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库: 订阅文章缓存表和收藏文章表, 均为 SimpleTable 结构(_id, data).
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String kDBName = "wread.db";
    /**
     * Raising this number causes onUpgrade to run on existing installs.
     */
    private static final int kDBVersion = 1;

    public DBHelper(Context context) {
        super(context, kDBName, null, kDBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SimpleTable.create(db, SimpleTable.kTableSubscribedArticleCache);
        SimpleTable.create(db, SimpleTable.kTableFavoriteArticle);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them empty, so locally stored rows do
        // not survive an upgrade.
        SimpleTable.drop(db, SimpleTable.kTableSubscribedArticleCache);
        SimpleTable.drop(db, SimpleTable.kTableFavoriteArticle);
        onCreate(db);
    }
}
