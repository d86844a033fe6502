/*
 * 代替品（スタブ）: Google の APK 拡張ファイル ダウンローダーライブラリ。
 * このプロジェクトが呼ぶメンバーだけを、呼び出し側から書き起こしたもの。
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * ダウンロードサービスの基底クラス。ライセンスを確認できた場合だけダウンロードする。
 */
public abstract class DownloaderService extends Service {
	private int mState;
	private Messenger mClientMessenger;

	private final Messenger mServiceMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
				mClientMessenger = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
				notifyState();
			}
		}
	});

	/**
	 * ライセンス確認に使うアプリの公開鍵
	 */
	public abstract String getPublicKey();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The library's service downloads the files after a passing license check and reports
		// progress; this stub downloads nothing, so a passing check leaves the state at 0.
		if (!LicenceServer.isLicensed(getPackageName(), getPublicKey())) {
			mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
			notifyState();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	/** 現在の状態をクライアントに送る */
	private void notifyState() {
		if (mClientMessenger != null) {
			final Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
			final Bundle params = new Bundle();
			params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
			m.setData(params);
			try {
				mClientMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
