/*
 * 代替品（スタブ）: Google の APK 拡張ファイル ダウンローダーライブラリ。
 * このプロジェクトが呼ぶメンバーだけを、呼び出し側から書き起こしたもの。
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * クライアントから見たダウンロードサービス
 */
public interface IDownloaderService {
	/** 状態と進捗の送り先をサービスに知らせる */
	void onClientUpdated(Messenger clientMessenger);
}
