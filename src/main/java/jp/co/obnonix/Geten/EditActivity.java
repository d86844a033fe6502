/*
 * Lets the user edit a prefilled tweet text and post it through TwitterActivity, reporting the
 * outcome through ToastActivity and calling the native successTweet on success. A result with
 * request code 0 arriving in onActivityResult triggers a repost once TwitterActivity reports
 * authentication as successful. The orientation from the intent is applied here and forwarded to
 * any screen this activity opens.
 */
package jp.co.obnonix.Geten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.twitter.TwitterActivity;

import org.apache.commons.lang3.StringUtils;

public class EditActivity extends Activity {

	private static final String LOG_TAG = EditActivity.class.getSimpleName();

	private String mEditText;
	private int mOrientation;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mEditText = getIntent().getStringExtra("Text");
		// An orientation of 0, which is also the default when the extra is missing, means
		// landscape; any other value means portrait.
		mOrientation = getIntent().getIntExtra(ConstantDefine.EXTRA_ORIENTATION, 0);

		if (mOrientation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}

		final EditText editText = findViewById(R.id.editText2);
		editText.setText(mEditText);
		// Places the cursor at the start of the prefilled text.
		editText.setSelection(0);

		editText.setOnKeyListener(new View.OnKeyListener() {
			// キーが押された時の処理

			@Override
			public boolean onKey(final View v, final int keyCode,
								 final KeyEvent event) {
				boolean ret = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Enter hides the soft keyboard and is consumed, so the field does not act on
					// it.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(
								v.getWindowToken(), 0);
						ret = true;
					}
				}
				return ret;
			}
		});
	}

	public void onClickOk(final View v) {

		final EditText editText = findViewById(R.id.editText2);
		String postText = editText.getText().toString().trim();
		// An empty or whitespace-only entry falls back to the original text from the intent.
		if (StringUtils.isBlank(postText)) {
			postText = mEditText;
		}

		final TwitterActivity.PostResult result = TwitterActivity.postTweet(
				postText, this);

		// Any result other than OK or ERROR shows nothing and leaves this screen open.
		if (result == TwitterActivity.PostResult.OK) {
			showToastActivity("つぶやきました！");
			successTweet();
		} else if (result == TwitterActivity.PostResult.ERROR) {
			showToastActivity("つぶやけませんでした");
		}
	}

	public void onClickCancel(final View v) {
		finish();
	}

	private void showDialogActivity(final String title,
									final String message, final String close) {
		// Forwards mOrientation under the same extra key this activity reads, so the dialog can
		// match it; this activity then finishes.
		final Intent i = new Intent(this, DialogActivity.class);
		i.putExtra(ConstantDefine.EXTRA_DIALOG_MESSAGE, message);
		i.putExtra(ConstantDefine.EXTRA_DIALOG_CLOSE, close);
		i.putExtra(ConstantDefine.EXTRA_ORIENTATION, mOrientation);
		this.startActivity(i);
		finish();
	}

	private void showToastActivity(final String toastMsg) {
		final Intent i = new Intent(this, ToastActivity.class);
		i.putExtra(ConstantDefine.EXTRA_DIALOG_MESSAGE, toastMsg);
		i.putExtra(ConstantDefine.EXTRA_ORIENTATION, mOrientation);
		this.startActivity(i);
		// Because it finishes here, every path that shows a toast also closes the edit screen.
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode, final Intent data) {

		switch (requestCode) {
			case 0:
				// Any repost result other than ERROR is treated as success.
				if (TwitterActivity.isAuthOk()) {
					final TwitterActivity.RepostResult result = TwitterActivity
							.repost(this);
					if (result == TwitterActivity.RepostResult.ERROR) {
						showToastActivity("つぶやけませんでした");
					} else {
						showToastActivity("つぶやきました！");
						successTweet();
					}
				} else {

					LogUtiles.i(LOG_TAG, "認証をキャンセルした");

				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Native callback, invoked only after a post or repost has been reported as successful.
	 */
	private static native void successTweet();
}
