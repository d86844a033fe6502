/*
 * Hosts a WebView that opens the URL passed in "load_url" and offers back, forward and close
 * buttons. Button sounds go out as local SE_PLAY broadcasts while SoundEffectService runs. That
 * service is started in onCreate and stopped in onDestroy, and SoundEngineNativeHelper is told of
 * each resume and pause. onDestroy also stops, clears and destroys the WebView after detaching it
 * from its layout.
 */
package jp.co.obnonix.Geten;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import jp.co.obnonix.Geten.com.ConstantDefine;
import jp.co.obnonix.Geten.com.SoundEngineNativeHelper;
import jp.co.obnonix.Geten.service.SoundEffectService;

public class BrowserActivity extends Activity {

    private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		// 音声制御
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Intent intent = getIntent();

		String strURL = intent.getStringExtra("load_url");


        mWebView = findViewById(R.id.webView1);

		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		mWebView.setWebViewClient(new WebViewClient());

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activity と Title Bar の進捗表示を同時に更新
				// 0-100 の進捗を Window の 0-10000 に合わせる
				setProgress(progress * 100);
			}
		});

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);


		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(getExternalCacheDir().toString());
		// Cached pages are used whenever present, even if stale; the network is used only on a
		// cache miss.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		mWebView.loadUrl(strURL);

		mWebView.setOnTouchListener(new OnTouchListener() {

	        @Override
			public boolean onTouch(View v, MotionEvent event) {
	            v.invalidate();
	            // Returning false leaves the touch to the WebView itself; the listener only forces
	            // a redraw.
	            return false;
	        }
	    });

		WebSettings ws = mWebView.getSettings();
	    ws.setBuiltInZoomControls(true);
	    ws.setSupportZoom(true);
	    try {
	        // Zoom support stays on while the settings' private mBuiltInZoomControls field is
	        // forced to false by reflection.
	        Field cl = ws.getClass().getDeclaredField("mBuiltInZoomControls");
	        cl.setAccessible(true);
	        cl.set(ws, false);
	    } catch (Exception e) {
	        e.printStackTrace();
	        // If the reflective write fails, the public setter is used instead, which turns
	        // built-in zoom off.
	        ws.setBuiltInZoomControls(false);
	    }


	    // サウンドエフェクト用Service
        Intent sseIntent = new Intent(getApplicationContext(), SoundEffectService.class);
        startService(sseIntent);
	}

    @Override
    protected void onResume() {
        super.onResume();

        SoundEngineNativeHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        SoundEngineNativeHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The closing sound is broadcast before stopService at the end of this method.
        this.playSoundEffect(R.raw.sesy003);

        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);

            LinearLayout layout = findViewById(R.id.layout_web);
            // The WebView is detached from its layout before destroy() so nothing still holds it.
            layout.removeView(mWebView);

            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        // サウンドエフェクト用Service
        Intent sseIntent = new Intent(getApplicationContext(), SoundEffectService.class);
        stopService(sseIntent);
    }

	@Override
	public void finish(){
		super.finish();
		overridePendingTransition(0,R.anim.fadeout);
	}

	/**
	 * 戻るボタン
	 * @param v
	 */
	public void onClickBack(View v){

		// The click sound plays even when there is no page to go back to.
		if (mWebView.canGoBack() == true){
			mWebView.goBack();
		}

		this.playSoundEffect(R.raw.sesy006);
	}

	/**
	 * 進むボタン
	 * @param v
	 */
	public void onClickForward(View v){

		if (mWebView.canGoForward() == true){
			mWebView.goForward();
		}

		this.playSoundEffect(R.raw.sesy006);
	}

	/**
	 * 閉じるボタン
	 * @param v
	 */
	public void onClickClose(View v){
		finish();
	}

	private void playSoundEffect(int music) {

        Intent intent	 = new Intent();
        // The resource id travels as an extra; LocalBroadcastManager delivers it only inside this
        // app, to receivers registered for SE_PLAY.
        intent.setAction(ConstantDefine.SE_PLAY);
        intent.putExtra(ConstantDefine.EXTRA_VALUE_MUSIC,music);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(intent);
    }
}
