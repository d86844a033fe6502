/*
 * Plays short sound effects on request from other parts of the same app. onCreate registers a
 * receiver with LocalBroadcastManager for the SE_PLAY action and loads every raw resource in
 * SE_LIST into a SoundPool, keeping the returned sample ids in the same order. When a broadcast
 * carries one of those resource ids, the receiver finds its position and plays the matching
 * sample. onDestroy releases the pool and unregisters the receiver.
 */
package jp.co.obnonix.Geten.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import jp.co.obnonix.Geten.R;
import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.LogUtiles;

import org.apache.commons.collections.primitives.ArrayIntList;

/**
 * 効果音を再生させるサービス
 */
public class SoundEffectService extends Service {

    private static final String LOG_TAG = SoundEffectService.class.getSimpleName();

    /**
     * Position matters: the sample id for SE_LIST[i] is stored at index i of mSoudList, so an
     * entry added here is loaded and becomes playable with no other change.
     */
    private final int[] SE_LIST = new int[] {R.raw.sesy003, R.raw.sesy006};
    private SoundPool mSoundPool;
    private ArrayIntList mSoudList;


    /**
     * 効果音の呼び出し命令を受け取るレシーバー
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConstantDefine.SE_PLAY.equals(action)) {
                // A missing extra yields 0, which no resource id in SE_LIST equals, so the request
                // is ignored.
                int resId = intent.getIntExtra(ConstantDefine.EXTRA_VALUE_MUSIC, 0);
                for (int i = 0; i < SE_LIST.length; i++) {
                    if (resId == SE_LIST[i]) {
                        // Full volume on both channels, priority 0, no loop and normal rate; the
                        // return stops the search after the first match.
                        mSoundPool.play(mSoudList.get(i), 1.0f , 1.0f , 0 , 0 , 1.0f);
                        return;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtiles.d(LOG_TAG, "onCreate()");


        // 効果音の再生要求を受け取るレシーバーを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConstantDefine.SE_PLAY);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // 効果音の読み込み
        mSoundPool = new SoundPool(SE_LIST.length, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                LogUtiles.d(LOG_TAG, "onLoadComplete()");
            }
        });
        mSoudList = new ArrayIntList();

        for (int resId : SE_LIST) {
            // load returns the sample id at once and decodes in the background; the listener above
            // only logs completion.
            mSoudList.add(mSoundPool.load(this, resId, 1));
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtiles.d(LOG_TAG, "onDestroy()");

        // SoundPoolを解放
        if(mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }

        mSoudList = null;

        // レシーバーを外す
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
            mReceiver = null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the start intent itself carries
        // nothing used here.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by local broadcasts.
        return null;
    }

}
