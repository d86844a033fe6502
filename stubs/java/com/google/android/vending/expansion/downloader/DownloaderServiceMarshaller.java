/*
 * 代替品（スタブ）: Google の APK 拡張ファイル ダウンローダーライブラリ。
 * このプロジェクトが呼ぶメンバーだけを、呼び出し側から書き起こしたもの。
 */
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;
	public static final String PARAM_MESSENGER = "messenger";

	/**
	 * サービスの Messenger をクライアントから使う形にする
	 */
	public static IDownloaderService CreateProxy(final Messenger msg) {
		// The library's proxy also sends abort, pause and continue requests; this one sends only
		// client updates.
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				final Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				final Bundle params = new Bundle();
				params.putParcelable(PARAM_MESSENGER, clientMessenger);
				m.setData(params);
				try {
					msg.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
	}
}
