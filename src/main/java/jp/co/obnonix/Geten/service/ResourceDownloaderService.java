/*
 * Downloads the expansion file; the library's DownloaderService calls getPublicKey for the
 * licence-check key.
 */
package jp.co.obnonix.Geten.service;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * 拡張ファイル(OBB)をダウンロードするサービス
 */
public class ResourceDownloaderService extends DownloaderService {

	// ライセンス確認用の公開鍵
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
