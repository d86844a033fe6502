/*
 * Shows a long, centred custom toast with a message taken from the launching intent, then finishes
 * the activity at once. The screen orientation is locked from another intent extra: 0 or absent
 * gives landscape, any other value gives portrait.
 */
package jp.co.obnonix.Geten;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.obnonix.Geten.com.ConstantDefine;


/**
 * トーストのアクティビティ。
 *
 */
public class ToastActivity extends Activity {
	/**
	 * Message text from the launching intent; it is null when the extra is absent.
	 */
	private String sMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toast);
		// VolumeControlを、アプリ用に指定する
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		Intent i = getIntent();
		sMessage = i.getStringExtra(ConstantDefine.EXTRA_DIALOG_MESSAGE);
		// A missing extra defaults to 0, so landscape is chosen.
		final int orientation = i.getIntExtra(ConstantDefine.EXTRA_ORIENTATION, 0);
		if(orientation == 0) {
			// 画面の向きを固定する(横向き)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			// 画面の向きを固定する(縦向き)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    // Inflated with no parent because the view is handed to the toast, not attached to this
	    // activity's content.
	    View layout = inflater.inflate(R.layout.toaat_01,null);
	    
	    // テキストの設定
	    TextView text = layout.findViewById(R.id.toast_text);
	    text.setText(sMessage);
	      
	    // toastのViewの生成
	    Toast toast = new Toast(this);
	      
	    // Viewのセット
	    toast.setView(layout);
	    // 表示時間の指定
	    toast.setDuration(Toast.LENGTH_LONG);
	    //　表示位置の指定
	    toast.setGravity(Gravity.CENTER, 0, 0);
	    // 表示
	    toast.show();
	    // Finishing right after show() ends this activity while the toast is already queued for
	    // display.
	    finish();
	}

}
