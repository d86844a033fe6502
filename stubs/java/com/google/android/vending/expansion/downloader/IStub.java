/*
 * 代替品（スタブ）: Google の APK 拡張ファイル ダウンローダーライブラリ。
 * このプロジェクトが呼ぶメンバーだけを、呼び出し側から書き起こしたもの。
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * クライアント側の受け口。connect でサービスに接続する。
 */
public interface IStub {
	Messenger getMessenger();

	void connect(Context c);

	void disconnect(Context c);
}
