/*
 * Handles alarm broadcasts whose data URI ends in an alarm id. For an alert, it loads the alarm
 * row and either schedules the next occurrence or marks a one-time alarm disabled. It then locates
 * the app's main expansion OBB file and starts AlarmActivity with the alarm bean and the OBB mount
 * path. If the OBB is not mounted yet, it asks StorageManager to mount it, and the activity is
 * started later from the mount callback. That callback carries its own reference to the bean,
 * because the database is closed before the mount result arrives. For a snooze cancel, it removes
 * the scheduled alarm, shows a toast and re-adds the alarm if it repeats.
 */
package jp.co.obnonix.Geten.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;

import jp.co.obnonix.Geten.AlarmActivity;
import jp.co.obnonix.Geten.R;
import jp.co.obnonix.Geten.bean.AlartBean;
import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.db.DatabaseAdapter;
import jp.co.obnonix.Geten.util.Alarms;

public class AlarmReceiver extends BroadcastReceiver
{
    private static final String CLASS_NAME = AlarmReceiver.class.getSimpleName();

    /** StorageManager は弱参照でしか持たないので、マウント結果が届くまでここで持つ */
    private static OnObbStateChangeListener sObbListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Uri contentUri = intent.getData();
        if (contentUri != null)
        {
            // parseId reads the last path segment as a number and returns -1 when the URI has no
            // last segment; that case is ignored below.
            long id = ContentUris.parseId(contentUri);
            LogUtiles.d(CLASS_NAME, "id:"+id);
            if (id != -1)
            {
                LogUtiles.d(CLASS_NAME, "Action:"+intent.getAction());
                if (Alarms.ALARM_ALERT_ACTION.equals(intent.getAction()))
                {
                    // データベースから設定値を取得
                    DatabaseAdapter da = new DatabaseAdapter(context);
                    try
                    {
                        da.open();
                        // The id is narrowed from long to int to match the integer alarm_id
                        // lookups.
                        AlartBean bean = da.selectAlarmData((int) id);

                        if (bean.isLoop())
                        {
                            Alarms.addAlarm(context, bean);
                        }
                        else
                        {
                            // Clearing the enabled flag of a one-time alarm keeps AlarmReseter's
                            // enabled-only query from scheduling it again.
                            da.updateAlarmDisable((int) id);
                        }

                        // インストール下obbのパスを取得する
                        int ver = context.getResources().getInteger(R.integer.expansion_file_version);
                        // true selects the main expansion file name for the version number stored
                        // in resources. generateSaveFileName turns that name into the path where
                        // the downloader saves the file.
                        String fileName = Helpers.getExpansionAPKFileName(context, true, ver);
                        String obbFilePath = new File(Helpers.generateSaveFileName(context, fileName)).getAbsolutePath();

                        // インストールされたobbがマウントされているかを調べる
                        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                        if (manager.isObbMounted(obbFilePath))
                        {
                            // すでにマウント済みの場合、そこを指定してActivityを起動する
                            startAlarmActivity(context, bean, manager.getMountedObbPath(obbFilePath));
                        }
                        else
                        {
                            // マウントされていなければマウントする
                            sObbListener = new AlarmObbStateChangeListener(context, bean);
                            // The listener is stored in the static field before mounting, and a
                            // later alert replaces it. The listener already holds the bean, so no
                            // database access is needed when the mount result arrives after da is
                            // closed below.
                            manager.mountObb(obbFilePath, null, sObbListener);
                        }
                    }
                    finally
                    {
                        da.close();
                    }

                }
                else if (Alarms.ALARM_CANCEL_SNOOZE.equals(intent.getAction()))
                {
                    // The URI id is used both to delete the alarm and for the repeat check, which
                    // re-adds it through the int-id overload of addAlarm.
                    Alarms.deleteAlarm(context, id);
                    String toastMsg = "スヌーズを解除しました。";
                    showToast(context, toastMsg);

                    DatabaseAdapter da = new DatabaseAdapter(context);
                    try
                    {
                        da.open();
                        AlartBean data = da.selectAlarmData((int) id);
                        if (data.isLoop())
                        {
                            Alarms.addAlarm(context, (int) id);
                        }
                    }
                    finally
                    {
                        da.close();
                    }

                }
            }
        }
    }

    /**
     * トースト表示を行う
     * @param context コンテキスト
     * @param message 表示メッセージ
     */
    private void showToast(Context context, String message)
    {
        // Builds a custom toast from the toaat_01 layout, shown for the long duration and centred
        // on the screen.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toaat_01, null);
        TextView text = layout.findViewById(R.id.toast_text);
        text.setText(message);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * アラームActivityの起動を行う
     */
    public void startAlarmActivity(Context context, AlartBean alartBean, String mountPath)
    {
        Intent i = new Intent(context, AlarmActivity.class);
        // set alarm data
        i.putExtra(ConstantDefine.EXTRA_ALARM_DATA, alartBean);
        i.putExtra(ConstantDefine.EXTRA_MOUNT_PATH, mountPath);
        // NEW_TASK is required because the context here is never an Activity: it is either the
        // receiver's context or the application context held by the listener.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * OBBマウント結果通知リスナー
     *
     */
    private class AlarmObbStateChangeListener extends OnObbStateChangeListener
    {
        private final Context mContext;
        private final AlartBean mAlartBean;

        public AlarmObbStateChangeListener(Context context, AlartBean alartBean)
        {
            // The application context is kept because the callback can arrive after onReceive has
            // returned.
            this.mContext = context.getApplicationContext();
            this.mAlartBean = alartBean;
        }

        @Override
        public void onObbStateChange(String path, int state)
        {
            LogUtiles.d(CLASS_NAME, "path = " + path + " state = " + state);
            // Any state other than MOUNTED, including error results, ends in a failure toast and
            // starts no activity.
            if (state == OnObbStateChangeListener.MOUNTED)
            {
                StorageManager stmgr = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
                // A trailing slash is appended to the mount path before it is passed to the
                // activity.
                String mountPath = stmgr.getMountedObbPath(path) + "/";
                LogUtiles.d(CLASS_NAME, "mountPath = " + mountPath);
                // アラームActivity起動
                startAlarmActivity(mContext, mAlartBean, mountPath);
            }
            else
            {
                LogUtiles.e(CLASS_NAME, "マウント失敗");
                String toastMsg = "アラームの起動に失敗しました。";
                showToast(mContext, toastMsg);
            }
        }

    }
}
