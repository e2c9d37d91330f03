/*
 * Static checks for a phone number, a card number and network connectivity; both input checks
 * return false for null instead of throwing.
 */
package com.tormelix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 输入和网络检查
 */
public class CheckUtils {

	/**
	 * 11 位大陆手机号, 以 1 开头
	 */
	public static boolean isMobile(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/**
	 * 16 到 19 位银行卡号, 忽略分组空格
	 */
	public static boolean isCardNum(String cardNum) {
		// Only spaces are removed, e.g. "1234 5678 9012 3456" has 16 digits and passes, while the
		// same digits with dashes fail.
		return cardNum != null && cardNum.replace(" ", "").matches("\\d{16,19}");
	}

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as not
		// connected.
		return info != null && info.isConnected();
	}
}
