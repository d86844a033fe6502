/*
 * Hands each received broadcast to the expansion downloader library. The library starts
 * ResourceDownloaderService only if the download still needs to run.
 */
package jp.co.obnonix.Geten.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import jp.co.obnonix.Geten.DownloadActivity;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.service.ResourceDownloaderService;

/**
 * 受信時、必要であればダウンロードサービスを開始するクラス
 */
public class ResourceDownloadAlarmReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ResourceDownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A NameNotFoundException from the package lookup is logged under DownloadActivity's
            // tag and not rethrown, so the receiver returns normally.
            LogUtiles.w(DownloadActivity.LOG_TAG, "catch exception", e);
        }
    }
}
