/*
 * Reads and updates alarm rows in the ch_alarm_tbl table of the app's SQLite database. Callers
 * construct the adapter, call open() to get a writable handle, run queries, then call close().
 * Every query method uses the db field, so a call before open() or after close() hits a null
 * handle. Both the single-row query and the list query turn rows into AlartBean objects through
 * getAlartData, which reads columns by fixed position. The nested helper only supplies the file
 * name and version.
 */
package jp.co.obnonix.Geten.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnonix.Geten.bean.AlartBean;
import jp.co.obnonix.Geten.com.LogUtiles;

public class DatabaseAdapter
{

    public static final String DATABASE_NAME = "ktg_geten.db";
    private static final int DATABASE_VERSION = 1;
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    //テーブル名
    private static final String SAVE_ALARM_TABLE = "ch_alarm_tbl";
    private static final String COLUMN_ALARM_ID = "alarm_id";
    private static final String COLUMN_ALARAM_ENABLED = "alaram_enabled";
    private static final String COLUMN_ALARM_HOUR = "alarm_hour";
    private static final String COLUMN_ALARM_MINUTES = "alarm_minutes";
    private static final String COLUMN_ALARM_SNOOZE = "alarm_snooze";
    private static final String COLUMN_ALARM_DAYS_OF_WEEK = "alarm_days_of_week";
    private static final String COLUMN_ALERT_ID = "alert_id";
    private static final String COLUMN_ALARAM_VIBRATE = "alaram_vibrate";
    private static final String COLUMN_SOUND_FILE_NAME = "sound_file_name";
    private static final String COLUMN_ALERT_MESSAGE = "alert_message";

    /**
     * These positions must follow the column order that SELECT * returns for ch_alarm_tbl, because
     * getAlartData reads by these indexes and not by the column-name constants. For example, index
     * 5 is read with getString as the days-of-week text.
     */
    private static final int COLUMN_ALARM_INDEX_ALARM_ID = 0;
    private static final int COLUMN_ALARM_INDEX_ALARAM_ENABLED = 1;
    private static final int COLUMN_ALARM_INDEX_ALARM_HOUR = 2;
    private static final int COLUMN_ALARM_INDEX_ALARM_MINUTES = 3;
    private static final int COLUMN_ALARM_INDEX_ALARM_SNOOZE = 4;
    private static final int COLUMN_ALARM_INDEX_ALARM_DAYS_OF_WEEK = 5;
    private static final int COLUMN_ALARM_INDEX_ALERT_ID = 6;
    private static final int COLUMN_ALARM_INDEX_ALARAM_VIBRATE = 7;
    private static final int COLUMN_ALARM_INDEX_SOUND_FILE_NAME = 8;
    private static final int COLUMN_ALARM_INDEX_ALERT_MESSAGE = 9;

    public DatabaseAdapter(Context ctx)
    {
        this.dbHelper = new DatabaseHelper(ctx);
    }

    public DatabaseAdapter open()
    {
        this.db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper closes the database it opened. db is then closed and set to null, so a
     * later query without a fresh open() fails on null instead of using a closed handle.
     */
    public void close()
    {
        if (dbHelper != null)
        {
            dbHelper.close();
        }
        if (db != null)
        {
            db.close();
            db = null;
        }
    }

    public AlartBean selectAlarmData(int alarm_id)
    {
        LogUtiles.d("DatabaseAdapter", "alarm_id:" + alarm_id);
        String sql = "SELECT * FROM ch_alarm_tbl WHERE alarm_id = ?;";
        // The id is bound to the ? placeholder as a string.
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(alarm_id) });
        try
        {
            // Only the first matching row is mapped. The finally block closes the cursor even if
            // mapping throws.
            c.moveToFirst();
            return getAlartData(c);
        }
        finally
        {
            c.close();
        }
    }

    public List<AlartBean> selectAlarmEnableList()
    {
        // Only rows whose enabled flag is 1 are returned, in ascending id order.
        String sql = "SELECT * FROM ch_alarm_tbl WHERE alaram_enabled = 1 ORDER BY alarm_id ASC;";
        Cursor c = db.rawQuery(sql, null);
        return getAlarmDataListFromCursor(c);
    }

    /**
     * Walks the cursor from the first row for getCount() steps and maps each row, so an empty
     * result gives an empty list. The cursor is closed here, so the caller must not use it
     * afterwards.
     */
    private List<AlartBean> getAlarmDataListFromCursor(Cursor c)
    {
        List<AlartBean> list = new ArrayList<AlartBean>();
        c.moveToFirst();
        for (int i = 0; i < c.getCount(); i++)
        {
            AlartBean bean = getAlartData(c);
            list.add(bean);
            c.moveToNext();
        }
        c.close();
        return list;
    }

    /**
     * Maps the row the caller has already positioned the cursor on into a new bean, then logs the
     * same values.
     */
    private AlartBean getAlartData(Cursor c)
    {
        AlartBean data = new AlartBean();
        data.setAlarm_id(c.getInt(COLUMN_ALARM_INDEX_ALARM_ID));
        data.setAlaram_enabled(c.getInt(COLUMN_ALARM_INDEX_ALARAM_ENABLED));
        data.setAlarm_hour(c.getInt(COLUMN_ALARM_INDEX_ALARM_HOUR));
        data.setAlarm_minutes(c.getInt(COLUMN_ALARM_INDEX_ALARM_MINUTES));
        data.setAlarm_snooze(c.getInt(COLUMN_ALARM_INDEX_ALARM_SNOOZE));
        data.setAlarm_days_of_week(c.getString(COLUMN_ALARM_INDEX_ALARM_DAYS_OF_WEEK));
        data.setAlert_id(c.getInt(COLUMN_ALARM_INDEX_ALERT_ID));
        data.setAlaram_vibrate(c.getInt(COLUMN_ALARM_INDEX_ALARAM_VIBRATE));
        data.setSound_file_name(c.getString(COLUMN_ALARM_INDEX_SOUND_FILE_NAME));
        data.setAlert_message(c.getString(COLUMN_ALARM_INDEX_ALERT_MESSAGE));
        LogUtiles.d(
                "DatabaseAdapter",
                "alarm_id:" + c.getInt(COLUMN_ALARM_INDEX_ALARM_ID) + " enabled:" + c.getInt(COLUMN_ALARM_INDEX_ALARAM_ENABLED) + " hour:"
                        + c.getInt(COLUMN_ALARM_INDEX_ALARM_HOUR) + " minutes:" + c.getInt(COLUMN_ALARM_INDEX_ALARM_MINUTES) + " snooze:"
                        + c.getInt(COLUMN_ALARM_INDEX_ALARM_SNOOZE) + " week:" + c.getString(COLUMN_ALARM_INDEX_ALARM_DAYS_OF_WEEK)
                        + " alertId:" + c.getString(COLUMN_ALARM_INDEX_ALERT_ID) + " vivrate:" + c.getString(COLUMN_ALARM_INDEX_ALARAM_VIBRATE)
                        + " fileName:" + c.getString(COLUMN_ALARM_INDEX_SOUND_FILE_NAME) + " massage:"
                        + c.getString(COLUMN_ALARM_INDEX_ALERT_MESSAGE));
        return data;
    }

    public void updateAlarmDisable(int alarm_id)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ALARAM_ENABLED, 0);
        // Only the enabled column is written, so the alarm's other settings stay stored. After
        // this update the enabled-only query skips the row.
        db.update(SAVE_ALARM_TABLE, values, COLUMN_ALARM_ID + " = " + alarm_id, null);
    }

    /**
     * Passes only the database name and version 1. onCreate and onUpgrade run no statements, so
     * this helper neither creates nor alters ch_alarm_tbl.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

}
