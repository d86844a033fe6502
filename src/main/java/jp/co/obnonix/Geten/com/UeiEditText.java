package jp.co.obnonix.Geten.com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * キーボード上の"戻る"ボタンが押された検知用に、 リスナーをセットできるようにした
 * EditText の拡張クラス。
 * 
 * 通常の EditText では、キーボード上の"戻る"キーが押されたことを検知することができない。
 * キーボード上の"戻る"キーが押された際には、まず EditText#onKeyPreIme()
 * が呼び出される。そして、onKeyPreIme()内で"戻る"キーの処理を行っていない場合には、追加で イベントの処理が呼び出される。
 * （このとき Activity#onBackPressed()が呼び出される）
 * 
 */
public class UeiEditText extends EditText {
	/** 処理追加用のリスナー */
	private View.OnKeyListener	preImeListener;

	/**
	 * コンストラクタ
	 * 
	 * @param context	コンテキスト
	 */
	public UeiEditText(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context	コンテキスト
	 * @param attrs		属性
	 */
	public UeiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context	コンテキスト
	 * @param attrs		属性
	 * @param defStyle	スタイル
	 */
	public UeiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// The listener sees the key before the IME. Returning true consumes it and skips the
		// default handling, so Back then goes no further.
		boolean handled = false;
		
		if (null != this.preImeListener) {
			handled = this.preImeListener.onKey(this, keyCode, event);
		}
		
		return handled ? true : super.onKeyPreIme(keyCode, event);
	}

	/**
	 * リスナーをセットする
	 * 
	 * @param listener	リスナー
	 */
	public void setOnKeyPreImeListener(View.OnKeyListener listener) {
		// Passing null removes the listener and restores the default behaviour.
		this.preImeListener = listener;
	}
}
