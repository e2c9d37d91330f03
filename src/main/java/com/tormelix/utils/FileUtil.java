/*
 * Keeps the logged-in user, the user settings and the chosen city in one private SharedPreferences
 * file, storing the two objects as Gson JSON strings and the city as plain text. The getters
 * return null when nothing is saved, except getToken and getTel, which return an empty string so
 * callers can append them directly. Logout removes the user and the settings but keeps the city.
 * Every write uses commit, so it reaches storage before the method returns.
 */
package com.tormelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.tormelix.Bean.UserConf;
import com.tormelix.Bean.Userinfo;

/**
 * 本地保存的用户信息、用户配置和城市
 */
public class FileUtil {
	private static final String PREFS = "tormelix";
	private static final String USER = "userinfo";
	private static final String CONF = "userconf";
	private static final String CITY = "city";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void saveUserInfo(Context context, Userinfo user) {
		// Replaces the whole saved user; to change one field, read it with getUserInfo, set the
		// field and save the object again.
		prefs(context).edit().putString(USER, new Gson().toJson(user)).commit();
	}

	/**
	 * 未登录时为 null
	 */
	public static Userinfo getUserInfo(Context context) {
		String json = prefs(context).getString(USER, null);
		return json == null ? null : new Gson().fromJson(json, Userinfo.class);
	}

	/**
	 * 未登录时为 ""
	 */
	public static String getToken(Context context) {
		Userinfo user = getUserInfo(context);
		// Empty both when no user is saved and when the saved user has no token.
		return user == null || user.getToken() == null ? "" : user.getToken();
	}

	public static String getTel(Context context) {
		Userinfo user = getUserInfo(context);
		return user == null || user.getPhone() == null ? "" : user.getPhone();
	}

	public static void saveUserConf(Context context, UserConf conf) {
		prefs(context).edit().putString(CONF, new Gson().toJson(conf)).commit();
	}

	/**
	 * 没有保存过时为 null
	 */
	public static UserConf getUserConf(Context context) {
		String json = prefs(context).getString(CONF, null);
		return json == null ? null : new Gson().fromJson(json, UserConf.class);
	}

	public static void savecity(Context context, String city) {
		// Passing null stores nothing under the key, so getcity then returns null.
		prefs(context).edit().putString(CITY, city).commit();
	}

	/**
	 * 没有选过城市时为 null
	 */
	public static String getcity(Context context) {
		return prefs(context).getString(CITY, null);
	}

	/**
	 * 注销: 清除用户信息和用户配置
	 */
	public static void Logout(Context context) {
		// Both removals go into one edit, so they are committed together.
		prefs(context).edit().remove(USER).remove(CONF).commit();
	}
}
