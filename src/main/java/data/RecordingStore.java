/*
 * A single SQLiteOpenHelper over one recordings table. Rows are read by position, ordered by the
 * autoincrement _id, which is what keeps the order of adding. Writes run on the caller's thread,
 * and each change that takes effect posts a notice to RecordingFiles' main handler. The listener
 * therefore runs on the main thread after the row is already visible to readers. Only one listener
 * is held.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.RecordingInfo;

import soundrecorder.RecordingFiles;

/**
 * The saved recordings, one row each (name, path, length in ms), in the order they were added.
 * One store per process; it is called from the main thread, the service's executor and the
 * FileObserver's thread, and tells its listener of changes on the main thread.
 */
public class RecordingStore extends SQLiteOpenHelper {

    public interface Listener {
        void onRecordingAdded();

        void onRecordingRemoved();
    }

    private static final String DATABASE_NAME = "recordings.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "recordings";

    private static RecordingStore instance;

    /**
     * Read when a posted notice runs, not when it is posted, so a listener set between a write and
     * its notice still receives it. A null listener drops the notice.
     */
    private volatile Listener listener;

    private RecordingStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized RecordingStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the single instance does not hold on to an
            // activity.
            instance = new RecordingStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, path TEXT NOT NULL, length INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getRecordingCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * The row at position in the order of adding, or null past the last row.
     */
    public RecordingInfo getRecordingAt(int position) {
        // OFFSET is the position, so each call is one query. Position 2 skips the first two rows
        // by _id and returns the third; a position at or past the count matches no row.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name, path, length FROM " + TABLE + " ORDER BY _id LIMIT 1 OFFSET ?",
                new String[]{String.valueOf(position)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            RecordingInfo info = new RecordingInfo();
            info.setName(cursor.getString(0));
            info.setFilePath(cursor.getString(1));
            info.setLength(cursor.getInt(2));
            return info;
        }
    }

    public void addRecording(String name, String path, long lengthMs) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("length", lengthMs);
        getWritableDatabase().insert(TABLE, null, values);
        RecordingFiles.getMainHandler().post(() -> {
            if (listener != null) listener.onRecordingAdded();
        });
    }

    public void removeByPath(String path) {
        // Notifies only when a row was actually deleted, so an unknown path, or the same path a
        // second time, stays silent.
        if (getWritableDatabase().delete(TABLE, "path = ?", new String[]{path}) > 0) {
            RecordingFiles.getMainHandler().post(() -> {
                if (listener != null) listener.onRecordingRemoved();
            });
        }
    }
}
