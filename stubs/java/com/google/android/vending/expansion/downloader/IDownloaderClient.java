/*
 * 代替品（スタブ）: Google の APK 拡張ファイル ダウンローダーライブラリ。
 * このプロジェクトが呼ぶメンバーだけを、呼び出し側から書き起こしたもの。
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * ダウンロードサービスからの通知を受け取るクライアント
 */
public interface IDownloaderClient {
	/** ダウンロード完了 */
	int STATE_COMPLETED = 5;
	/** ライセンスが確認できず失敗 */
	int STATE_FAILED_UNLICENSED = 15;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
