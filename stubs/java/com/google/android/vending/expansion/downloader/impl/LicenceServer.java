/*
 * 代替品（スタブ）: ライセンスサーバー。ここからは届かないので、常に拒否する。
 */
package com.google.android.vending.expansion.downloader.impl;

public class LicenceServer {

	/**
	 * 常に拒否（ライセンス無し）を返す
	 */
	public static boolean isLicensed(String packageName, String publicKey) {
		return false;
	}
}
