/*
 * Exercises each screen Geten opens by taking the intent Geten actually started and building that
 * activity from it, so the screens receive exactly the extras the game passed. Checks read state
 * from Robolectric shadows: the WebView's loaded URL and history calls, the latest dialog and
 * toast, the input method's keyboard state, and the SoundPool inside SoundEffectService, reached
 * through reflection. Lifecycle is driven explicitly through ActivityController and the main
 * looper is drained where work is posted, so the order of setup, clicks and destroy in each test
 * matters.
 */
package jp.co.obnonix.Geten;

import static jp.co.obnonix.Geten.TestSupport.NATIVE_CALLS;
import static jp.co.obnonix.Geten.TestSupport.app;
import static jp.co.obnonix.Geten.TestSupport.startGeten;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import jp.co.obnonix.Geten.com.UeiEditText;
import jp.co.obnonix.Geten.service.SoundEffectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Geten が開いた画面をその Intent で起動する */
	private static <T extends Activity> ActivityController<T> opened(Geten geten, Class<T> screen) {
		// Pops the next intent from Geten's started-activity queue, so each call consumes one
		// screen in start order; the class check fails fast if Geten opened a different screen.
		// The returned controller is not yet created, so callers call setup() themselves.
		final Intent intent = shadowOf(geten).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent);
	}

	private static ShadowSoundPool soundPoolOf(SoundEffectService service) throws Exception {
		// mSoundPool is private, so it is read by reflection; renaming that field makes this throw
		// NoSuchFieldException.
		final Field field = SoundEffectService.class.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(service));
	}

	@Test
	public void browserLoadsTheUrlAndPlaysEffects() throws Exception {
		final Geten geten = startGeten("/mnt/obb/main/");
		Geten.openBrowser("http://localhost/info.html");
		final ActivityController<BrowserActivity> controller = opened(geten, BrowserActivity.class).setup();
		final BrowserActivity browser = controller.get();
		final WebView webView = (WebView) browser.findViewById(R.id.webView1);
		assertEquals("http://localhost/info.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());

		// Android のように、開始を頼まれた効果音サービスを起動する
		final Intent serviceIntent = shadowOf(app()).getNextStartedService();
		assertEquals(SoundEffectService.class.getName(), serviceIntent.getComponent().getClassName());
		// The service's pool is captured before any click, so every effect played from here on is
		// recorded on this one shadow pool.
		final SoundEffectService service = Robolectric.buildService(SoundEffectService.class, serviceIntent)
				.create().get();
		final ShadowSoundPool pool = soundPoolOf(service);

		// With no history, Back must not call goBack but still plays sesy006; the looper is
		// drained before checking so any posted effect request is delivered.
		shadowOf(webView).setCanGoBack(false);
		browser.findViewById(R.id.backButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(webView).getGoBackInvocations());
		assertTrue(pool.wasResourcePlayed(R.raw.sesy006));

		// clearPlayed resets the record so the count below covers only the next two clicks, one
		// Back with history and one Forward, each playing sesy006 once, for two playbacks and a
		// single goBack call.
		pool.clearPlayed();
		shadowOf(webView).setCanGoBack(true);
		browser.onClickBack(null);
		shadowOf(webView).pushEntryToHistory("http://localhost/next.html");
		browser.onClickForward(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(2, pool.getResourcePlaybacks(R.raw.sesy006).size());

		// Close finishes the browser and sets fadeout as its exit animation.
		browser.onClickClose(null);
		assertTrue(browser.isFinishing());
		assertEquals(R.anim.fadeout, shadowOf(browser).getPendingTransitionExitAnimationResourceId());

		// The layout is looked up before destroy because the WebView is expected to be detached
		// from it; after destroy the test checks that sesy003 was played, the view was removed and
		// destroyed, and the effect service was asked to stop.
		final LinearLayout layout = (LinearLayout) browser.findViewById(R.id.layout_web);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pool.wasResourcePlayed(R.raw.sesy003));
		assertEquals(-1, layout.indexOfChild(webView));
		assertTrue(shadowOf(webView).wasDestroyCalled());
		assertEquals(SoundEffectService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void effectServicePlaysNothingForAnUnknownId() throws Exception {
		// Built without an intent and outside the browser, so only the broadcast below can make it
		// play.
		final SoundEffectService service = Robolectric.buildService(SoundEffectService.class).create().get();
		// The Music extra is an id offset from a real raw resource; the service must ignore it,
		// and neither that id nor either known effect may show as played.
		final Intent intent = new Intent("jp.co.obnonix.geten.SE_PLAY").putExtra("Music", R.raw.sesy003 + 100);
		android.support.v4.content.LocalBroadcastManager.getInstance(app()).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(soundPoolOf(service).wasResourcePlayed(R.raw.sesy003 + 100));
		assertFalse(soundPoolOf(service).wasResourcePlayed(R.raw.sesy003));
		assertFalse(soundPoolOf(service).wasResourcePlayed(R.raw.sesy006));
	}

	@Test
	public void dialogShowsMessageAndCloseWordAndItsButtonFinishes() {
		final Geten geten = startGeten("/mnt/obb/main/");
		// Orientation 0 gives a landscape request and 1 gives portrait, as the end of the test
		// checks.
		Geten.showDialogActivity("セーブしました", "閉じる", 0);
		final ActivityController<DialogActivity> controller = opened(geten, DialogActivity.class).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
		// 向きの変更などで作り直されても同じダイアログを出す
		final DialogActivity activity = controller.recreate().get();

		// After recreate the latest dialog is the one the new instance showed, so its texts prove
		// the extras survived recreation.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("セーブしました", ((TextView) dialog.findViewById(R.id.dialogTextMessage)).getText().toString());
		assertEquals("閉じる", ((TextView) dialog.findViewById(R.id.dailogPositiveText)).getText().toString());
		// Touching outside must not dismiss the dialog; only its positive button, clicked next,
		// finishes the activity.
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

		dialog.findViewById(R.id.dailogPositive).performClick();
		assertTrue(activity.isFinishing());

		Geten.showDialogActivity("縦", "OK", 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				opened(geten, DialogActivity.class).setup().get().getRequestedOrientation());
	}

	@Test
	public void toastShowsTheMessageCentredAndFinishes() {
		final Geten geten = startGeten("/mnt/obb/main/");
		// ToastActivity shows the toast during setup and finishes at once, so it is already
		// finishing when get() returns.
		Geten.showToastActivity("保存しました", 0);
		final ToastActivity activity = opened(geten, ToastActivity.class).setup().get();

		// The toast uses a custom view, so the text is read from R.id.toast_text; it is long and
		// centred.
		final Toast toast = ShadowToast.getLatestToast();
		assertEquals("保存しました", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		assertEquals(Gravity.CENTER, toast.getGravity());
		assertTrue(activity.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		Geten.showToastActivity("縦", 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				opened(geten, ToastActivity.class).setup().get().getRequestedOrientation());
	}

	@Test
	public void editTextGivesNativeTheTrimmedTextCutToFour() {
		final Geten geten = startGeten("/mnt/obb/main/");
		Geten.showEditTextActivity("  ab\ncdef ");
		final ActivityController<EditTextActivity> controller = opened(geten, EditTextActivity.class).setup();
		final EditTextActivity activity = controller.get();
		final UeiEditText editText = (UeiEditText) activity.findViewById(R.id.editText1);
		// Leading and trailing spaces and the line break are kept in the editor, with the cursor
		// at the end of the text.
		assertEquals("  ab\ncdef ", editText.getText().toString());
		assertEquals(editText.length(), editText.getSelectionEnd());

		// フォーカスがあればキーボードを出す
		shadowOf(activity).setCurrentFocus(editText);
		activity.onWindowFocusChanged(true);
		// The keyboard is checked only after the looper advances 20 ms, so a request posted with a
		// short delay has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// Enter finishes the screen; the log is cleared afterwards so the comparison below covers
		// only what destroy sends.
		editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(activity.isFinishing());

		NATIVE_CALLS.clear();
		controller.pause().stop().destroy();
		// The text reaches native on destroy: "  ab\ncdef " matches trimming to "ab\ncdef",
		// dropping the line break to "abcdef", and keeping the first four characters, "abcd".
		assertEquals(Arrays.asList("editTextFinish(abcd)"), NATIVE_CALLS);
	}

	@Test
	public void backBeforeTheImeClosesTheTextEntryOnKeyUp() {
		final Geten geten = startGeten("/mnt/obb/main/");
		Geten.showEditTextActivity("名前");
		final EditTextActivity activity = opened(geten, EditTextActivity.class).setup().get();
		final UeiEditText editText = (UeiEditText) activity.findViewById(R.id.editText1);

		// Back on key down is not consumed and leaves the screen open; only the key up is consumed
		// and finishes it.
		assertFalse(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertTrue(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void preImeListenerConsumesOnlyWhatItHandles() {
		final UeiEditText editText = new UeiEditText(app());
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Without a listener onKeyPreIme consumes nothing.
		assertFalse(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));

		final int[] seen = new int[1];
		editText.setOnKeyPreImeListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				seen[0] = keyCode;
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		// With a listener the result is the listener's return value, true for Back and false for
		// A, and the listener still sees A.
		assertTrue(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
		assertFalse(editText.onKeyPreIme(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertEquals(KeyEvent.KEYCODE_A, seen[0]);

		// Setting null removes the listener and restores the unconsumed default.
		editText.setOnKeyPreImeListener(null);
		assertFalse(editText.onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
	}
}
