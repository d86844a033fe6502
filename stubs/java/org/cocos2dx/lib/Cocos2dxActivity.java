/*
 * 代替品（スタブ）: Cocos2d-x エンジンの Cocos2dxActivity。
 * エンジン本体はここに無いので、プロジェクトが Activity 以上に呼ぶ runOnGLThread だけを持つ。
 * GLスレッドの代わりにメインスレッド（メインルーパー）で実行する。
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Cocos2dxActivity extends Activity {

	/** GLスレッドの代わり */
	private final Handler mGLThreadHandler = new Handler(Looper.getMainLooper());

	public void runOnGLThread(final Runnable runnable) {
		mGLThreadHandler.post(runnable);
	}
}
