/*
 * Posts through the Edit screen Geten opens to the local TwitterApiServer, whose statuses list
 * records what was posted. Without a saved token the first post starts TwitterActivity for
 * authorization; authorize() completes the login redirect by hand and returns to the editor, which
 * then posts, saves an accessToken file, starts a toast and reports successTweet() to native. The
 * token file in the app's files directory carries over to later posts, and a refused post deletes
 * it.
 */
package jp.co.obnonix.Geten;

import static jp.co.obnonix.Geten.TestSupport.NATIVE_CALLS;
import static jp.co.obnonix.Geten.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import jp.co.obnonix.Geten.twitter.TwitterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.TwitterApiServer;
import twitter4j.auth.AccessToken;

/**
 * ゲームが Geten を通して開く EditActivity から、Twitter API の代替サーバーへ投稿する。
 */
@RunWith(RobolectricTestRunner.class)
public class TweetTest {

	private TwitterApiServer server;
	private Geten geten;

	@Before
	public void setUp() throws Exception {
		// statuses is cleared so each test sees only its own posts.
		server = TwitterApiServer.start();
		server.statuses.clear();
		geten = TestSupport.startGeten("/mnt/obb/main/");
	}

	private EditActivity openEditor(String text) {
		// The intent Geten started is popped and built with setup, so the editor holds the extras
		// given here.
		Geten.showEditActivity(text, 1);
		return Robolectric.buildActivity(EditActivity.class, shadowOf(geten).getNextStartedActivity()).setup().get();
	}

	private static void post(EditActivity editor, String input) {
		((EditText) editor.findViewById(R.id.editText2)).setText(input);
		// Sets the text box first, then presses the post button.
		editor.findViewById(R.id.button1).performClick();
	}

	/** 認可画面を開き、利用者のログイン後の戻り先（またはキャンセル時のURL）を WebView のクライアントに渡す */
	private static void authorize(EditActivity editor, boolean login) throws Exception {
		// The editor starts TwitterActivity for result with request code 0 and the authorize URL
		// in the "url" extra.
		final ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(0, request.requestCode);
		assertEquals(TwitterActivity.class.getName(), request.intent.getComponent().getClassName());
		final TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, request.intent).setup().get();
		final WebView view = (WebView) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
		final String url = request.intent.getStringExtra("url");
		String redirect = TwitterActivity.CALLBACK_URL + "?denied=1";
		if (login) {
			// For a login the authorize URL is fetched with redirects off, so its Location header
			// gives the callback the server sends; a cancel uses CALLBACK_URL with denied=1
			// instead.
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			redirect = connection.getHeaderField("Location");
		}
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// In both cases the client must intercept the callback URL and finish the authorization
		// screen.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
		assertTrue(twitter.isFinishing());
		// The result is always RESULT_CANCELED with no data, so what the editor does next depends
		// on the callback handled above, not on the result code: the login case goes on to post
		// and the cancel case does not.
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
	}

	private static String toastMessage(EditActivity editor) {
		// The toast is read as the next intent the editor started, with its text in "Message".
		final Intent toast = shadowOf(editor).getNextStartedActivity();
		assertEquals(ToastActivity.class.getName(), toast.getComponent().getClassName());
		return toast.getStringExtra("Message");
	}

	@Test
	public void firstPostAuthorizesThenPostsAndLaterPostsGoStraight() throws Exception {
		EditActivity editor = openEditor("下天の華なう");
		assertEquals("下天の華なう", ((EditText) editor.findViewById(R.id.editText2)).getText().toString());
		// Surrounding spaces are trimmed, so "はじめて" is what the server records.
		post(editor, "  はじめて  ");
		authorize(editor, true);
		assertTrue(new File(app().getFilesDir(), "accessToken").isFile());
		assertEquals("つぶやきました！", toastMessage(editor));
		assertEquals(Arrays.asList("はじめて"), server.statuses);
		assertEquals(Arrays.asList("successTweet()"), NATIVE_CALLS);
		assertTrue(editor.isFinishing());

		// 保存したトークンで、認可なしにそのまま投稿する（最後に開くのはトースト）。空白だけなら元の "Text"
		editor = openEditor("下天の華なう");
		post(editor, " \n ");
		assertEquals("つぶやきました！", toastMessage(editor));
		assertEquals(Arrays.asList("はじめて", "下天の華なう"), server.statuses);
	}

	@Test
	public void aRefusedPostToastsTheFailureAndForgetsTheToken() throws Exception {
		// A saved token the server does not know makes the post fail.
		try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("accessToken", Context.MODE_PRIVATE))) {
			out.writeObject(new AccessToken("1-unknown", "secret"));
		}
		final EditActivity editor = openEditor("下天の華なう");
		// The server refuses the post, so the failure toast appears, nothing is recorded, and the
		// token file is deleted.
		post(editor, "");
		assertEquals("つぶやけませんでした", toastMessage(editor));
		assertTrue(server.statuses.isEmpty());
		assertFalse(new File(app().getFilesDir(), "accessToken").exists());
	}

	@Test
	public void cancelledAuthorizationPostsNothingAndKeepsTheEditor() throws Exception {
		final EditActivity editor = openEditor("下天の華なう");
		post(editor, "");
		// A cancelled login posts nothing and the editor stays open.
		authorize(editor, false);
		assertTrue(server.statuses.isEmpty());
		// 最後に開いたのは認可画面のまま（トーストは出ない）
		assertEquals(TwitterActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void enterHidesTheKeyboardAndCancelFinishes() {
		final EditActivity editor = openEditor("下天の華なう");
		final EditText editText = (EditText) editor.findViewById(R.id.editText2);
		final InputMethodManager imm = (InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first so the check after Enter proves it was hidden.
		imm.showSoftInput(editText, 0);
		// Enter is consumed, hides the keyboard and leaves the text unchanged instead of adding a
		// line.
		assertTrue(editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertEquals("下天の華なう", editText.getText().toString());

		// button2 closes the editor.
		editor.findViewById(R.id.button2).performClick();
		assertTrue(editor.isFinishing());
	}
}
