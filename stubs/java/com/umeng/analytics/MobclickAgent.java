/*
 * Stand-in for Umeng's analytics agent (com.umeng.analytics), a service this project can't have:
 * page visits are not reported anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
