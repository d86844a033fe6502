/*
 * Starts DownloadActivity on every broadcast it receives, so the app opens at its download screen.
 */
package jp.co.obnonix.Geten.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.obnonix.Geten.DownloadActivity;

/**
 * 受信時にアプリを再起動するクラス
 */
public class RestartReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent inetent)
    {
        // アプリ再起動
        Intent intent = new Intent(context, DownloadActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
