/*
 * Shows a single message dialog with a close button over an otherwise empty screen. onCreate
 * stores the message and the button label from intent extras and fixes the orientation from
 * another extra. It then shows AlaertDialogFragment, which reads those fields from its host
 * activity. Pressing the close button finishes the activity, not just the dialog.
 */
package jp.co.obnonix.Geten;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.obnonix.Geten.com.ConstantDefine;

public class DialogActivity extends FragmentActivity {

	private String sMessage;
	private String sClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);

		// 音声制御
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent intent = getIntent();

		sMessage = intent.getStringExtra(ConstantDefine.EXTRA_DIALOG_MESSAGE);

		sClose = intent.getStringExtra(ConstantDefine.EXTRA_DIALOG_CLOSE);

		// A missing extra reads as 0, so landscape is the default.
		int orientation = intent.getIntExtra(ConstantDefine.EXTRA_ORIENTATION, 0);
		switch(orientation){

		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;

		// Any value other than 0, including 1, gives portrait.
		default:
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
     	showContinuDialog();
	}

	 /**
     * メッセージ表示用 DialogFragment.
     */
	 public static class AlaertDialogFragment extends DialogFragment {

		 /**
		  * Casts its host to DialogActivity, so this fragment works only inside that activity.
		  */
		 @Override
		 public Dialog onCreateDialog(Bundle savedInstanceState) {
			 // 作り直し後も、その時の画面から文言を取る
			 final DialogActivity activity = (DialogActivity) getActivity();
			 Dialog dialog = new Dialog(activity);
			 dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 // ColorDrawable(0) is fully transparent, so only the dialog_01 layout is visible.
			 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			 // 表示するレイアウトを設定します.
			 dialog.setContentView(R.layout.dialog_01);

			 // ダイアログの外側をタップしてもキャンセルしない
			 dialog.setCanceledOnTouchOutside(false);

			 TextView messageText = dialog.findViewById(R.id.dialogTextMessage);
			 messageText.setText(activity.sMessage);

			 TextView positiveText = dialog.findViewById(R.id.dailogPositiveText);
			 positiveText.setText(activity.sClose);

			 // 閉じるボタンリスナー
			 View btnClose = dialog.findViewById(R.id.dailogPositive);
			 btnClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Finishing the activity takes the dialog down with it.
					activity.finish();
				}
			 });

			 return dialog;

		}
	}

	private void showContinuDialog() {
	    FragmentManager manager = getSupportFragmentManager();
	    AlaertDialogFragment alertDialog = new AlaertDialogFragment();
	    // The tag names this dialog in the fragment manager.
	    alertDialog.show(manager, "dialog_alart");
	}
}
