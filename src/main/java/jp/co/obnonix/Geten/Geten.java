/*
 * Hosts the native game and relays between it and the Android side. onCreate stores the OBB mount
 * path from the launching intent as the resource root and stores the running instance in a static
 * field. The static methods, called from native code, use that instance to open the other screens,
 * play a movie, arm an alarm or ask native code to reload its alarm list, so onCreate must run
 * before any of them. Lifecycle events go to SoundEngineNativeHelper, and sound and movie
 * callbacks go back to native code through the static native methods.
 */
package jp.co.obnonix.Geten;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.File;

import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.com.SoundEngineNativeHelper;
import jp.co.obnonix.Geten.util.Alarms;
import jp.co.obnonix.Geten.view.GetenVideoView;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * ゲーム本体のアクティビティ。"ObbMountPath"（OBBのマウントパス）をリソースのルートにする。
 * static メソッドはネイティブ（ゲーム本体）から呼ばれ、各画面を開く。
 */
public class Geten extends Cocos2dxActivity implements SoundListener, VideoListener {

	/**
	 * Log tag passed to LogUtiles when a movie cannot be opened.
	 */
	private static final String LOG_TAG = Geten.class.getSimpleName();

	// 実行中のインスタンス
	private static Geten sGeten;

	// ゲームリソースのルート
	private static String sResourceRoot;

	static {
		// Loading the library in the static initializer binds the native methods declared at the
		// end of the class before any instance or static method can call them.
		System.loadLibrary(ConstantDefine.UEI_JNI_NAME);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DownloadActivity passes this path, which may or may not end in "/"; getResourcePath
		// joins with File, so either form works.
		sResourceRoot = getIntent().getStringExtra("ObbMountPath");
		// Every static opener below dereferences sGeten, so none of them can be used before this
		// line has run.
		sGeten = this;
		SoundEngineNativeHelper.init(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each of pause, resume, save and restore calls super first and then passes the same event
		// to the sound helper, so the helper's state follows the activity's.
		SoundEngineNativeHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoundEngineNativeHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SoundEngineNativeHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		SoundEngineNativeHelper.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * リソースのルート以下にあるファイルの絶対パス（ルート末尾の"/"の有無は問わない）
	 */
	public static String getResourcePath(String path) {
		// For example, root "/mnt/obb/main/" and path "sound/bgm.txt" give
		// "/mnt/obb/main/sound/bgm.txt", and root "/mnt/obb/main" gives the same result.
		return new File(sResourceRoot, path).getAbsolutePath();
	}

	@Override
	public void soundDidFinishPlaying(final int soundHandle) {
		// The three sound callbacks only pass the engine's handle on to the matching native
		// method.
		nativeSoundDidFinishPlaying(soundHandle);
	}

	@Override
	public void soundInToSound(int soundHandle) {
		nativeSoundInToSound(soundHandle);
	}

	@Override
	public void soundOutOfSound(int soundHandle) {
		nativeSoundOutOfSound(soundHandle);
	}

	@Override
	public void movieFinish() {
		nativeMovieFinish();
	}

	/**
	 * アラーム一覧をネイティブに読み直させる
	 */
	public static void reloadAlarmList() {
		// Queues the native reload on the GL thread instead of running it on the caller's thread.
		sGeten.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				nativeReloadAlarmList();
			}
		});
	}

	/**
	 * ブラウザを開く
	 */
	public static void openBrowser(String url) {
		// BrowserActivity reads the address from the "load_url" extra.
		final Intent i = new Intent(sGeten, BrowserActivity.class);
		i.putExtra("load_url", url);
		sGeten.startActivity(i);
	}

	/**
	 * ダイアログを表示する
	 */
	public static void showDialogActivity(String message, String close, int orientation) {
		// The dialog gets its message text, close-button text and screen orientation as extras.
		final Intent i = new Intent(sGeten, DialogActivity.class);
		i.putExtra(ConstantDefine.EXTRA_DIALOG_MESSAGE, message);
		i.putExtra(ConstantDefine.EXTRA_DIALOG_CLOSE, close);
		i.putExtra(ConstantDefine.EXTRA_ORIENTATION, orientation);
		sGeten.startActivity(i);
	}

	/**
	 * つぶやき編集画面を開く
	 */
	public static void showEditActivity(String text, int orientation) {
		final Intent i = new Intent(sGeten, EditActivity.class);
		i.putExtra("Text", text);
		i.putExtra(ConstantDefine.EXTRA_ORIENTATION, orientation);
		sGeten.startActivity(i);
	}

	/**
	 * テキスト入力画面を開く
	 */
	public static void showEditTextActivity(String text) {
		final Intent i = new Intent(sGeten, EditTextActivity.class);
		i.putExtra(ConstantDefine.EXTRA_EDIT_TEXT, text);
		sGeten.startActivity(i);
	}

	/**
	 * トーストを表示する
	 */
	public static void showToastActivity(String message, int orientation) {
		final Intent i = new Intent(sGeten, ToastActivity.class);
		i.putExtra(ConstantDefine.EXTRA_DIALOG_MESSAGE, message);
		i.putExtra(ConstantDefine.EXTRA_ORIENTATION, orientation);
		sGeten.startActivity(i);
	}

	/**
	 * ムービーを再生する。終了したらネイティブに通知する。
	 */
	public static void playMovie(final String path) {
		// The caller may be on another thread, so the view work is posted to the UI thread, and
		// the path is resolved under the resource root first.
		sGeten.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sGeten.startMovie(getResourcePath(path));
			}
		});
	}

	/**
	 * A new video view is built for each playback and is layered over the game until the movie
	 * ends.
	 */
	private void startMovie(String path) {
		final GetenVideoView videoView = new GetenVideoView(this);
		try {
			videoView.setVideoPath(path);
		} catch (Exception e) {
			// If the path cannot be set, the error is logged and no view is added, so movieFinish
			// is not called for this movie.
			LogUtiles.e(LOG_TAG, e);
			return;
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Playback starts only after the player reports that it is prepared.
				videoView.start();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				((ViewGroup) videoView.getParent()).removeView(videoView);
				videoView.destroy();
				movieFinish();
			}
		});
		// MATCH_PARENT in both directions makes the video cover the whole window on top of the
		// existing content.
		addContentView(videoView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * ネイティブが ktg_geten.db に保存したアラームを設定する（無効なら解除する）
	 */
	public static void addAlarm(int alarmId) {
		// Uses the application context rather than the activity. As AlarmsTest shows, an enabled
		// row is armed and a disabled row clears any alarm already set for that id.
		Alarms.addAlarm(sGeten.getApplicationContext(), alarmId);
	}

	/**
	 * Implemented in the library loaded by the static initializer.
	 */
	private static native void nativeSoundDidFinishPlaying(int soundHandle);

	private static native void nativeSoundInToSound(int soundHandle);

	private static native void nativeSoundOutOfSound(int soundHandle);

	private static native void nativeMovieFinish();

	private static native void nativeReloadAlarmList();
}
