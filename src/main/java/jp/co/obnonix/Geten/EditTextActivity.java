/*
 * Provides a full-screen text field for a short entry whose result goes to native code. onCreate
 * fills the field from the intent, Enter or Back closes the screen, and onDestroy reads the field,
 * normalises it and passes it to nativeEditTextFinish. Because the value is delivered in
 * onDestroy, any way of closing the activity submits the text.
 */
package jp.co.obnonix.Geten;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.LogUtiles;
import jp.co.obnonix.Geten.com.SoundEngineNativeHelper;
import jp.co.obnonix.Geten.com.UeiEditText;

import org.cocos2dx.lib.Cocos2dxActivity;

public class EditTextActivity extends Cocos2dxActivity {

	private static final String LOG_TAG = EditTextActivity.class.getSimpleName();

	private String mEditText;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_text);

		 // ボリュームをメディア音量に設定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mEditText = getIntent().getStringExtra(ConstantDefine.EXTRA_EDIT_TEXT);

		final UeiEditText editText = this
				.findViewById(R.id.editText1);

		editText.setText(mEditText);
		// Places the cursor at the end; the EXTRA_EDIT_TEXT extra must be non-null, or length()
		// throws.
		editText.setSelection(mEditText.length());

		editText.setOnKeyListener(new View.OnKeyListener() {
			// キーが押された時の処理

			@Override
			public boolean onKey(final View v, final int keyCode,
				 final KeyEvent event) {
					boolean ret = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							// Enter only closes the screen; the text is handed over later, in
							// onDestroy.
							EditTextActivity.this.finish();
							ret = true;
						}
					}

				return ret;
			}
		});
		editText.setOnKeyPreImeListener(new View.OnKeyListener() {
			// IMEより先に戻るキーを受け取って画面を閉じる

			@Override
			public boolean onKey(final View v, final int keyCode,
								 final KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						EditTextActivity.this.finish();
						ret = true;
					}
				}
				return ret;
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();
		// BGMを再開
		SoundEngineNativeHelper.onResume();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		final EditText editText = this.findViewById(R.id.editText1);
		// Only when the field itself holds focus; the keyboard request is posted to run 10 ms
		// later instead of during the focus change.
		if(hasFocus && editText == getCurrentFocus()){
			new Handler().postDelayed(showKeyboardDelay, 10 );
		}
	}

	// ソフトキーボードを表示する
	private final Runnable showKeyboardDelay = new Runnable(){
		@Override
		public void run(){
			final EditText editText = findViewById(R.id.editText1);
			final InputMethodManager imManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imManager.showSoftInput(editText, 0);

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		final EditText editText = this.findViewById(R.id.editText1);
		SpannableStringBuilder oldSsb = (SpannableStringBuilder) editText
				.getText();


		try {
			// 入力テキスト読み取り
			// UTF8の文字列に変換
			mEditText = new String(oldSsb.toString().getBytes("UTF8"), "UTF8");
			// Trimming runs before newline removal. For example, " ab", a newline, then "cdef "
			// trims to ab, newline, cdef, loses the newline to become "abcdef", and is cut to
			// "abcd"; length counts UTF-16 units.
			mEditText = mEditText.trim().replaceAll("\n", "");
			if (mEditText.length() > 4) {
				mEditText = mEditText.substring(0, 4);
			}
		} catch (UnsupportedEncodingException e) {
			LogUtiles.w(LOG_TAG, e);
		}

		nativeEditTextFinish(mEditText);
		LogUtiles.d(LOG_TAG, "onDestroy() - mEditText:" + mEditText);
	}

	@Override
	public void finish() {
		super.finish();
		// Zero animations make every close, including the Enter and Back paths, happen without a
		// transition.
		overridePendingTransition(0, 0);
	}
    /**
     * Receives the final text, once each time this activity is destroyed.
     */
    private static native void nativeEditTextFinish(String str);
}
