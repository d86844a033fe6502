/*
 * 代替品（スタブ）: Twitter API。ここからは届かないので、twitter4j が呼ぶものだけを
 * 127.0.0.1 の HTTP サーバー（JDK の com.sun.net.httpserver）で本当に処理する。
 * twitter4j はアプリのコードではなく、twitter4j 自身の設定（システムプロパティ）でここに向ける。
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiServer {

	private static TwitterApiServer sServer;

	private final HttpServer mServer;
	private int mCount;
	/** リクエストトークン → コールバックURL */
	private final Map<String, String> mCallbacks = new HashMap<String, String>();
	/** リクエストトークン → 認可で渡した oauth_verifier */
	private final Map<String, String> mVerifiers = new HashMap<String, String>();
	private final Set<String> mAccessTokens = new HashSet<String>();
	/** 投稿されたつぶやき */
	public final List<String> statuses = new CopyOnWriteArrayList<String>();

	/**
	 * 起動して twitter4j をこのサーバーに向ける（twitter4j を使う前に呼ぶ）
	 */
	public static synchronized TwitterApiServer start() throws IOException {
		if (sServer == null) {
			sServer = new TwitterApiServer();
			final String base = "http://127.0.0.1:" + sServer.mServer.getAddress().getPort() + "/";
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		}
		return sServer;
	}

	private TwitterApiServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/**
	 * The real API checks OAuth signatures and consumer keys; this server checks only that tokens
	 * and verifiers are ones it issued, and ignores signatures and secrets.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		// フォームの引数と Authorization ヘッダーの OAuth 引数
		final Map<String, String> oauth = params(new String(exchange.getRequestBody().readAllBytes(),
				StandardCharsets.UTF_8), "(\\w+)=([^&]*)");
		oauth.putAll(params(exchange.getRequestHeaders().getFirst("Authorization"), "(\\w+)=\"([^\"]*)\""));
		final String token = oauth.get("oauth_token");
		if (path.equals("/oauth/request_token") && oauth.containsKey("oauth_callback")) {
			final String requestToken = "request" + (++mCount);
			mCallbacks.put(requestToken, oauth.get("oauth_callback"));
			answer(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=secret" + mCount
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			// 利用者のログインの代わり: コールバックURLへ oauth_verifier を付けて戻す
			final String requestToken = params(exchange.getRequestURI().getRawQuery(), "(\\w+)=([^&]*)")
					.get("oauth_token");
			if (!mCallbacks.containsKey(requestToken)) {
				answer(exchange, 401, "");
				return;
			}
			final String verifier = "verifier" + (++mCount);
			mVerifiers.put(requestToken, verifier);
			exchange.getResponseHeaders().set("Location",
					mCallbacks.get(requestToken) + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier);
			answer(exchange, 302, "");
		} else if (path.equals("/oauth/access_token") && oauth.get("oauth_verifier") != null
				&& oauth.get("oauth_verifier").equals(mVerifiers.remove(token))) {
			final String accessToken = "access" + (++mCount);
			mAccessTokens.add(accessToken);
			answer(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=secret" + mCount
					+ "&user_id=1&screen_name=geten");
		} else if (path.equals("/1.1/statuses/update.json") && mAccessTokens.contains(token)) {
			final String status = oauth.get("status");
			statuses.add(status);
			final String date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
			answer(exchange, 200, "{\"created_at\":\"" + date + "\",\"id\":" + statuses.size() + ",\"text\":\""
					+ status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
					+ "\",\"user\":{\"id\":1,\"screen_name\":\"geten\",\"created_at\":\"" + date + "\"}}");
		} else {
			// Twitter answers an unknown path with 404 and other failures with their own codes;
			// here every unmatched request, including a wrong path, gets 401 with error 89.
			answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}

	/** "名前=値" の並びを URL デコードして取り出す */
	private static Map<String, String> params(String text, String pattern) {
		final Map<String, String> params = new HashMap<String, String>();
		if (text != null) {
			final Matcher m = Pattern.compile(pattern).matcher(text);
			while (m.find()) {
				params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
