/*
 * Builds server URLs and request signatures for the app's HTTP calls. Every endpoint constant is a
 * path appended to one base address. The Get_* helpers add query parameters to a URL and then
 * form-encode the whole result as a single UTF-8 string. Json2Obj and Json2List re-parse parts of
 * an already decoded JsonResult into typed objects. createSign sorts the request parameters and
 * digests them into an upper-case signature.
 */
package com.tormelix.Bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.tormelix.utils.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.kymjs.kjframe.http.HttpParams;

/**
 * URL_Utils 该类用来存放和链接相关的
 */
public class URL_Utils {
	/**
	 * Base address read from the system property "tormelix.server", falling back to the literal
	 * default. Every URL constant below is concatenated from it once, when the class is
	 * initialised, so assigning Url_per later does not change them.
	 */
	public static String Url_per=System.getProperty("tormelix.server", "http://www.service.example");

	public static String HOME_URL  = Url_per + "/yhm/page/wap/hsh.shtml";
	public static String HOME_YH_URL  = Url_per + "/yhm/page/wap/index.shtml";
	public static String FAV_SHOP_URL = Url_per + "/yhm/page/wap/attention_shop.shtml?token=";
	public static String FAV_REWORD_URL = Url_per + "/yhm/page/wap/attention_reward.shtml?token=";

	public static String CITY_URL = Url_per + "/yhm/api/city/open/list.shtml";
	public static String REGISTER_URL = Url_per + "/yhm/api/user/regist.shtml";
	public static String GONGLUE_URL = Url_per + "/yhm/api/guide/list.shtml";

	public static String Img_URL=Url_per;

	public static String UPDATE_URL=Url_per + "/yhm/api/user/update/info.shtml";
	public static String UPDATECONFIG_URL=Url_per + "/yhm/api/user/conf/update.shtml";
	public static String GETCONFIG_URL=Url_per + "/yhm/api/user/conf/info.shtml";
	public static String UPDATEAPP_URL=Url_per + "/yhm/api/app/version.shtml";

	public static String Bank_URL=Url_per + "/yhm/api/bank/list.shtml";
	public static String KAQUAN_URL=Url_per + "/yhm/api/user/coupon/list.shtml";
	public static String SEARCH_URL=Url_per + "/yhm/page/wap/search_shop.shtml";
	public static String FLOWS_URL=Url_per + "/yhm/api/flows/list.shtml";
	public static String ZHUANTI_URL=Url_per + "/yhm/page/wap/subject_detail.shtml";
	public static String GetCode_URL=Url_per + "/yhm/api/sms/send.shtml";
	public static String Home_count_URL=Url_per + "/yhm/api/store/range/count.shtml";
	public static String Home_MoCard_URL=Url_per+"/yhm/page/wap/card_list.shtml";
	
	public static String GET_Money_URL=Url_per+"/yhm/api/user/wallet/info.shtml";
	public static String TIXIAN_URL=Url_per + "/yhm/api/user/wallet/enchashment.shtml";
	public static String LOGIN_URL=Url_per+"/yhm/api/user/login.shtml";
	public static String LOGOUT_URL=Url_per+"/yhm/api/user/logout.shtml";
	public static String YOUHUI_URL=Url_per+"/yhm/page/wap/hsh_detail.shtml";
	public static String FEEDBACK_URL=Url_per+"/yhm/page/wap/wrong_info.shtml";

	public static String ABOUTUS_URL=Url_per+"/yhm/page/wap/aboutus.shtml";
	public static String PHONENUM_EXIST_URL=Url_per+"/yhm/api/user/exists.shtml";
	
	/**
	 * Appends paging parameters to a base that has no query yet, e.g. (2, 10) gives GONGLUE_URL +
	 * "?pno=2&size=10".
	 */
	public static String Get_Gonglue_Url(int pno, int size){
		return GONGLUE_URL + "?pno="+pno + "&size="+size;
	}

	public static String Get_FLOWS_Url(int pno, int size){
		return FLOWS_URL + "?pno="+pno + "&size="+size;
	}

	/**
	 * Writes only token and city into the query, with a null token becoming an empty value, and
	 * then encodes the whole URL. Separators are escaped too, so ("h", null, ..., "A") yields
	 * "h%3Ftoken%3D%26city%3DA", which is one encoded value rather than a URL that can be opened.
	 */
	public static String Get_HOME_URL(String url, String token, String stime, String bids, String city, String alias ){
		String content = "";
		try {
			content = URLEncoder.encode(url+"?"
							+ "token="+(token==null?"":token)+"&"
							+ "city="+city, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return content;
	}

	/**
	 * Uses the same whole-string encoding as Get_HOME_URL, but writes token, reflat and reflng,
	 * and no city.
	 */
	public static String Get_INDEX_URL(String url, String token, String stime, String bids, String city, String lat, String lng ){
		String content = "";
		try {
			content = URLEncoder.encode(url+"?"
					+ "token="+(token==null?"":token)+"&"
					+ "reflat="+lat + "&"
					+ "reflng="+lng, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Always builds on the fixed SEARCH_URL and carries all four values, so its output is encoded
	 * the same way as the other Get_* helpers.
	 */
	public static String Get_SEARCH_URL(String token, String city, String lat, String lng ){
		String content = "";
		try {
			content = URLEncoder.encode(SEARCH_URL+"?"
							+ "token="+(token==null?"":token)+"&"
							+ "city="+city + "&"
							+ "reflat="+lat + "&"
							+ "reflng="+lng, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * The separator depends on whether url already has a query, e.g. "a?id=1" becomes
	 * "a?id=1&token=t" and "a" becomes "a?token=t" before encoding. url must be non-null.
	 */
	public static String Get_zhuanti_URL(String token, String id,String url ){
		String content = "";
		try {
			content = URLEncoder.encode(url+(url.contains("?")?"&":"?")
					+ "token="+(token==null?"":token), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Builds the token URL the same way as Get_zhuanti_URL.
	 */
	public static String Get_youhui_URL(String token, String id,String url ){
		String content = "";
		try {
			content = URLEncoder.encode(url+(url.contains("?")?"&":"?")
					+ "token="+(token==null?"":token), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return content;
	}

	/**
	 * Re-serialises getCont() to JSON and parses that text as c, so the caller gets an instance of
	 * c whatever form the field was decoded into.
	 */
	public static Object Json2Obj(Gson gson, JsonResult json, Class c){
		return gson.fromJson(gson.toJson(json.getResponse().getCont()), c);
	}

	/**
	 * Makes the same round trip for getList(). Pass a TypeToken type to keep the element type, as
	 * BankActivity does with ArrayList<BankItem>.
	 */
	public static ArrayList<?> Json2List(Gson gson, JsonResult json, Type c){
		return gson.fromJson(gson.toJson(json.getResponse().getList()), c);
	}

	public static String createSign(HttpParams params, boolean encode) throws UnsupportedEncodingException {
		Map<String, String> parMap=new HashMap<String,String>();
		// Splits the rendered parameters into key=value pairs and strips any "?" from each pair
		// before it is parsed.
		String param[]=params.getUrlParams().toString().split("&");
		for(int i=0;i<param.length;i++)
		{
			// A pair such as "city=" splits into one part and is stored with an empty value. If a
			// key occurs twice, the later pair overwrites the earlier one in the map.
			if(param[i].replace("?", "").split("=").length==1)
				parMap.put(param[i].replace("?", "").split("=")[0], "");
			else
				parMap.put(param[i].replace("?", "").split("=")[0], param[i].replace("?", "").split("=")[1]);

		}
		Set<String> keysSet = parMap.keySet();
		Object[] keys = keysSet.toArray();
		// Sorts keys in natural String order, so the signature does not depend on the order in
		// which parameters were put.
		Arrays.sort(keys);
		StringBuffer temp = new StringBuffer();
		boolean first = true;
		for (Object key : keys) {
			if (first) {
				first = false;
			} else {
				temp.append("&");
			}
			temp.append(key).append("=");
			Object value = parMap.get(key);
			String valueString = "";
			if (null != value) {
				valueString = String.valueOf(value);
			}
			// With encode true, each value is percent-encoded, e.g. "3,5" becomes "3%2C5"; keys
			// are never encoded.
			if (encode) {
				temp.append(URLEncoder.encode(valueString, "UTF-8"));
			} else {
				temp.append(valueString);
			}
		}

		// For bids=3,5, city= and token=abc unencoded, the digested text is
		// "bids=3,5&city=&token=abc". The string returned by MD5Utils.getMD5 is then upper-cased.
		return MD5Utils.getMD5(temp.toString()).toUpperCase();
	}

	/**
	 * Returns "" when the package lookup throws or when versionName is null or empty.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}
	
}
