/*
 * Checks the helper rules the screens depend on. URL_Utils.createSign is tested against the
 * server's signature check, and CheckUtils against phone numbers, card numbers and network state.
 * It also checks the 3-4-4 grouping on the login and register phone fields, and what FileUtil
 * returns before login, after login and after Logout. Most tests call the helpers directly rather
 * than going through screens.
 */
package com.tormelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.EditText;

import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.UserConf;
import com.tormelix.activity.LoginActivity;
import com.tormelix.activity.RegisterActivity;
import com.tormelix.utils.CheckUtils;
import com.tormelix.utils.FileUtil;

import org.junit.Test;
import org.kymjs.kjframe.http.HttpParams;

/** The rules the jobs rest on: signing, input checks, phone grouping and the saved login. */
public class RulesTest extends AppTest {

	@Test
	public void createSignMatchesTheServersCheck() throws Exception {
		String token = loggedIn("13800000031").getToken();
		HttpParams params = new HttpParams();
		params.put("city", "北京");
		params.put("lat", "39.9");
		params.put("bids", "");
		params.put("timestamp", "1700000000000");
		params.put("token", token);
		// The form repeats params in the same order with the city percent-encoded through enc, so
		// the server checks exactly the fields the signature covered.
		String form = "city=" + enc("北京") + "&lat=39.9&bids=&timestamp=1700000000000&token=" + token;
		String sign = URL_Utils.createSign(params, false);
		// Changing lat after signing makes the server answer code 0; the untouched form answers 1
		// and stores the city.
		assertEquals(0, post("user/conf/update", form.replace("39.9", "40.1") + "&sign=" + sign).get("code").getAsInt());
		assertEquals(1, post("user/conf/update", form + "&sign=" + sign).get("code").getAsInt());
		assertEquals("北京", server.user("13800000031").getAsJsonObject("conf").get("city").getAsString());
	}

	@Test
	public void checkUtilsRules() {
		assertTrue(CheckUtils.isMobile("13812345678"));
		// Rejected phones: 10 digits, 12 digits, a leading 2, a letter, and empty.
		for (String bad : new String[] {"1381234567", "138123456789", "23812345678", "1381234567a", ""}) {
			assertFalse(bad, CheckUtils.isMobile(bad));
		}
		// 16 digits pass, as do 19 digits split by spaces (4+4+4+4+3); 15 digits, 20 digits and a
		// letter fail.
		assertTrue(CheckUtils.isCardNum("6222020200112233"));
		assertTrue(CheckUtils.isCardNum("6222 0202 0011 2233 445"));
		for (String bad : new String[] {"622202020011223", "62220202001122334455", "6222 0202 0011 223a"}) {
			assertFalse(bad, CheckUtils.isCardNum(bad));
		}
		assertTrue(CheckUtils.isNetworkConnected(context));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
		// With no active network info the check reports offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(CheckUtils.isNetworkConnected(context));
	}

	private static void typeDigits(EditText field, String digits) {
		// Appending one character at a time makes each keystroke reach the field's text handling
		// on its own, as typing does; setText below covers pasting a whole number.
		for (char c : digits.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	@Test
	public void phoneFieldsGroupNumbers344() {
		EditText login = (EditText) start(LoginActivity.class).findViewById(R.id.edt_phone_login);
		EditText register = (EditText) start(RegisterActivity.class).findViewById(R.id.edt_phone);
		for (EditText field : new EditText[] {login, register}) {
			typeDigits(field, "13812345678");
			assertEquals("138-1234-5678", field.getText().toString());
			// Deleting the last digit gives "138-1234-567", a dash with four digits still before
			// it.
			field.getText().delete(field.length() - 1, field.length());
			assertEquals("138-1234-567", field.getText().toString());
			field.setText("13812345678");
			assertEquals("138-1234-5678", field.getText().toString());
			field.setText("138");
			// After "138" a typed dash is kept; a second dash is dropped and the cursor stays at
			// 4, just after the kept one.
			field.append("-");
			field.append("-");
			assertEquals("a dash typed after the kept one is dropped", "138-", field.getText().toString());
			assertEquals(4, field.getSelectionStart());
		}
	}

	@Test
	public void savedLoginWhenLoggedOutAndAfterLogout() {
		// With nothing saved, token and phone read as empty strings while user info, config and
		// city read as null.
		assertEquals("", FileUtil.getToken(context));
		assertEquals("", FileUtil.getTel(context));
		assertNull(FileUtil.getUserInfo(context));
		assertNull(FileUtil.getUserConf(context));
		assertNull(FileUtil.getcity(context));
		loggedIn("13800000032");
		// A fresh UserConf has empty bids.
		FileUtil.saveUserConf(context, new UserConf());
		FileUtil.savecity(context, "上海");
		assertEquals("13800000032", FileUtil.getTel(context));
		assertEquals("", FileUtil.getUserConf(context).getBids());
		// Logout clears token and config but leaves the chosen city.
		FileUtil.Logout(context);
		assertEquals("", FileUtil.getToken(context));
		assertNull(FileUtil.getUserConf(context));
		assertEquals("the chosen city stays", "上海", FileUtil.getcity(context));
	}
}
