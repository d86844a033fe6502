/*
 * Posts text to Twitter through twitter4j, running the OAuth login in a WebView when no access
 * token is stored. postTweet builds a fresh client in the static twitter field, applies a token
 * deserialized from the private file "accessToken", and sends the update on an AsyncTask whose
 * result it waits for. With no token it caches the text, obtains a request token and starts this
 * activity with the authorization URL. The activity loads that URL, catches the redirect to
 * CALLBACK_URL, exchanges the verifier for an access token on the same static client, saves it and
 * finishes, after which repost sends the cached text.
 */
package jp.co.obnonix.Geten.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.co.obnonix.Geten.R;
import jp.co.obnonix.Geten.com.LogUtiles;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;

public class TwitterActivity extends Activity {

	private static final String LOG_TAG = TwitterActivity.class.getName();

    /**
     * Twitter認証のコールバックURL
     */
    public static final String CALLBACK_URL = "jp.co.obnonix.geten://twitterauth/callback";

    /**
     * 投稿結果
     */
    public static enum PostResult {
        /** 投稿に失敗 */
        ERROR,
        /** 投稿に成功 */
        OK,
        /** 認証を始めた(レポスト必須） */
        START_AUTH,
    }

    /**
     * 再投稿結果
     */
    public static enum RepostResult {
        /** 失敗　*/
        ERROR,
        /** 成功 */
        OK,
    }

    /** WebView */
    private WebView webView;

    /**
     * Shared by the static posting code and the activity: the callback exchanges the verifier on
     * whatever instance is here, so it must still be the one that requested the token, and
     * postTweet replaces it on every call.
     */
    public static Twitter twitter;

    /**
     * Text held while login runs; cleared after a successful post, and repost treats null as
     * nothing pending.
     */
    private static String cache;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

        	/** ApplicationからのURLロード等の制御を受け取る */
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		LogUtiles.i(LOG_TAG, "shouldOverrideUrlLoading url = " + url);

        		boolean stopLoading = false;
        		// Returning true keeps the WebView from trying to open the app's own callback
        		// scheme and hands the URL to callback instead.
        		if (url.startsWith(CALLBACK_URL)) {
        			LogUtiles.i(LOG_TAG, "it is callback url.");

        			callback(url);
        			stopLoading = true;

        		} else {
        			stopLoading = super.shouldOverrideUrlLoading(view, url);
        		}

        		return stopLoading;
        	}

        	/** Twitter認証完了時に呼ばれる。 "jp.co.obnonix.geten://*"のURL open要求を受け取る。 */
        	private void callback(String url) {
        		Uri uri = Uri.parse(url);
        		// Without a verifier nothing is exchanged or saved and the activity just closes.
        		final String verifier = uri.getQueryParameter("oauth_verifier");
        		LogUtiles.i(LOG_TAG, "oauth_verifier = " + verifier);

        		if (verifier != null && !verifier.equals("")) {
        			try {
        				// execute().get() blocks this thread until the background exchange ends; a
        				// TwitterException inside gives null, and failures of get itself land in
        				// the catch below.
        				AccessToken accessToken = new AsyncTask<Void, Void, AccessToken>() {

        					@Override
        					protected AccessToken doInBackground(Void... params) {
        						AccessToken accessToken = null;
        						try {
        							// The RequestToken extra was put in by startOAuth; the
        							// exchange needs both it and the verifier.
        							RequestToken requestToken = (RequestToken) getIntent().getSerializableExtra("requestToken");
        							accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
        						} catch (TwitterException e) {
        							LogUtiles.e(LOG_TAG, "Error!", e);
        						}
        						return accessToken;
        					}

        				}.execute().get();

        				if (accessToken != null) {
        					save(accessToken);
        				}

        			} catch (Exception e) {
        				LogUtiles.e(LOG_TAG, e);
        			}
        		}

        		// Finishing in every case returns control to the caller, which started this for a
        		// result when it was an Activity.
        		TwitterActivity.this.finish();
        	}
        });

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

	/**
	 * Returns START_AUTH when the text was cached and the login screen launched, so the caller is
	 * expected to call repost afterwards; OK or ERROR otherwise. Both network steps run on an
	 * AsyncTask, but get() makes this method wait for them.
	 */
	public static PostResult postTweet(String text, Context context) {
	    twitter = new TwitterFactory().getInstance();
	    if (! isAuthOk()) {
            //認証していない
            AccessToken accessToken = load(context);
            LogUtiles.i("accessToken = " + (accessToken != null ? "loaded" : "null"));
            if (accessToken == null) {
                //初回ログイン
                try {
                    //認証
                    cache = text;
                    // startOAuth throws when no request token could be obtained; the token file is
                    // then removed and ERROR returned.
                    startOAuth(context);
                    return PostResult.START_AUTH;
                } catch (Exception e) {
                    clearAccessToken(context);
                    LogUtiles.e(LOG_TAG, "Error!", e);
                    return PostResult.ERROR;
                }
            } else {
                //ログイン済
                twitter.setOAuthAccessToken(accessToken);
            }
        }

		try {
			return new AsyncTask<Void, Void, PostResult>() {

				@Override
				protected PostResult doInBackground(Void... params) {
                    try {
                        twitter.updateStatus(text);

                        //キャッシュをクリア
                        cache = null;
                        return PostResult.OK;
                    } catch (TwitterException e) {
                        // A failed update removes the stored token, so the next post starts a new
                        // login.
                        context.deleteFile("accessToken");
                        LogUtiles.e(LOG_TAG, "Error!", e);
                        return PostResult.ERROR;
                    }
				}
			}.execute().get();

		} catch (Exception e) {
            // Reached when get() itself fails, for example on interruption; the stored token is
            // removed here too.
            clearAccessToken(context);
            return PostResult.ERROR;
		}

	}

    /*** アクセストークンをファイルに保存する。*/
	private void save(AccessToken accessToken) {

		LogUtiles.i(LOG_TAG, "twitter login!");

		ObjectOutputStream out;
		try {
			// Overwrites any previous file; MODE_PRIVATE keeps it in this app's files directory,
			// where load and clearAccessToken look.
			out = new ObjectOutputStream(this.openFileOutput("accessToken", Context.MODE_PRIVATE));
			out.writeObject(accessToken);
			out.close();
		} catch (Exception e) {
			LogUtiles.e(LOG_TAG, "Error!", e);
		}

	}

	/*** アクセストークンをクリアする。*/
	private static void clearAccessToken(Context context) {
	    try {
            // Same file that context.deleteFile("accessToken") removes elsewhere; a missing file
            // is left alone.
            File file = new File(context.getFilesDir(), "accessToken");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            LogUtiles.e(LOG_TAG, "Error!", e);
        }

	}

	/*** アクセストークンをファイルからロードする。 なければnullを返す。*/
	private static AccessToken load(Context context) {
		AccessToken accessToken = null;
        try {
            ObjectInputStream in;
            try {
                in = new ObjectInputStream(context.openFileInput("accessToken"));
            } catch (FileNotFoundException e) {
                //初回ログイン
                return null;
            }

            try {
                // A corrupt or truncated file throws IOException, caught below as no token; a
                // ClassNotFoundException escapes as RuntimeException past that catch.
                accessToken = (AccessToken) in.readObject();
            } catch (ClassNotFoundException e) {
                LogUtiles.e(LOG_TAG, e);
                throw new RuntimeException(e);
            } finally {
                in.close();

            }
        } catch (IOException e) {
            LogUtiles.e(LOG_TAG, e);
            accessToken = null;
        }
        return accessToken;
	}

	/*** 認証を開始する。 */
	private static void startOAuth(final Context context) throws Exception {
        // Any old token is removed before a new login begins.
        context.deleteFile("accessToken");
        RequestToken requestToken = new AsyncTask<Void, Void, RequestToken>() {

            @Override
            protected RequestToken doInBackground(Void... params) {
                RequestToken rtn = null;
                try {
                    rtn = twitter.getOAuthRequestToken(CALLBACK_URL);
                } catch (TwitterException e) {
                    LogUtiles.e(LOG_TAG, "Error!", e);
                }
                return rtn;
            }

        }.execute().get();
        if (requestToken == null) {
            throw new TwitterException("create requestToken failed.");
        }

        String url = requestToken.getAuthorizationURL();

        // 認証画面を表示
        Intent intent = new Intent(context, TwitterActivity.class);
        intent.putExtra("requestToken", requestToken);
        intent.putExtra("url", url);
        // From an Activity the login screen is started for a result with request code 0, so that
        // Activity can react in onActivityResult when it closes.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            context.startActivity(intent);
        }
	}

    public static RepostResult repost(Context context) {
        if (cache != null) {
            if (TwitterActivity.postTweet(cache, context) == PostResult.OK) {
                return RepostResult.OK;
            } else {
                return RepostResult.ERROR;
            }
        }
        // Nothing cached means nothing to resend, which counts as success.
        return RepostResult.OK;
    }

    /**
     * Needs twitter to be set, as postTweet does first; true only when the client uses OAuth and
     * already holds an access token, and any exception while asking counts as false.
     */
    public static boolean isAuthOk() {
        LogUtiles.i(LOG_TAG, "TWITTER.getAuthorization().class = " + twitter.getAuthorization().getClass().getName());
        boolean isAuth = false;
        try {
            if (twitter.getAuthorization() instanceof OAuthAuthorization && twitter.getOAuthAccessToken() != null) {
                isAuth = true;
            }
        } catch (Exception e) {
            LogUtiles.w(LOG_TAG, e);
        }
        return isAuth;
    }

	/**
	 * 文字だけの投稿用ツイートダイアログ
	 */
	public static class TweetEditDialog extends DialogFragment {

		private String text;

		@Override
		public void setArguments(Bundle bundle) {
            // 作り直しで復元されるように、親にも保存させる
            super.setArguments(bundle);
            // bundle must not be null; its "text" value pre-fills the edit field in
            // onCreateDialog.
            text = bundle.getString("text");
        }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			EditText editText = new EditText(getActivity());
			editText.setText(text);

            // ダイアログ作成
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getActivity().getString(R.string.app_name));
			builder.setView(editText);

			builder.setPositiveButton("tweet", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

			// A null listener makes the cancel button just dismiss the dialog.
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}
	}

}
