/*
 * Stores one numeric stamp per downloaded file in a SQLite database that is opened when the object
 * is built. A folder maps to a row id in paths, which getPathId creates on first use, and stamps
 * are keyed by that id and the file name. putStamp always creates the folder row first, while
 * getStamp only reads.
 */
package app.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the stamp of every downloaded file in SQLite: one row per folder in paths, and one row
 * per file of a folder in stamps.
 */
public final class BookStore {

    public final SQLiteDatabase db;

    public BookStore(Context context) {
        // getWritableDatabase creates the file and runs onCreate on first open; the helper is not
        // kept, only the database it returns.
        db = new SQLiteOpenHelper(context, "bookstore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE paths (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL UNIQUE)");
                db.execSQL("CREATE TABLE stamps (pathID INTEGER NOT NULL, file TEXT NOT NULL, stamp INTEGER NOT NULL, "
                        + "PRIMARY KEY (pathID, file))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Splits "a/b/c.mp3" into {"a/b", "c.mp3"}. A path without "/" lies in the root folder "/".
     */
    public static String[] splitPath(String path) {
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            return new String[]{"/", path};
        }
        // Only the last slash splits, so "/x" gives {"", "x"} and "a/" gives {"a", ""}.
        return new String[]{path.substring(0, pos), path.substring(pos + 1)};
    }

    /**
     * The row id of the folder, added when it is not there yet.
     */
    public long getPathId(String dir) {
        try (Cursor cursor = db.rawQuery("SELECT id FROM paths WHERE path = ?", new String[]{dir})) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put("path", dir);
        // insert returns the new row id, or -1 when the insert fails.
        return db.insert("paths", null, values);
    }

    public void putStamp(String dir, String file, long stamp) {
        ContentValues values = new ContentValues();
        values.put("pathID", getPathId(dir));
        values.put("file", file);
        values.put("stamp", stamp);
        // The (pathID, file) primary key makes CONFLICT_REPLACE overwrite the old row, so storing
        // 5 and then 6 leaves 6.
        db.insertWithOnConflict("stamps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stamp stored for the file, or 0 when there is none.
     */
    public long getStamp(String dir, String file) {
        try (Cursor cursor = db.rawQuery("SELECT s.stamp FROM stamps s JOIN paths p ON p.id = s.pathID "
                + "WHERE p.path = ? AND s.file = ?", new String[]{dir, file})) {
            // A stored stamp of 0 reads the same as no row at all.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public long getStamp(String path) {
        String[] parts = splitPath(path);
        return getStamp(parts[0], parts[1]);
    }
}
