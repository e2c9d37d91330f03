/*
 * Exercises MainActivity from start-up: tab titles, the saved config and update dialog, and the
 * expired-login dialog. It also covers location and city choice, which feed the title, the saved
 * city and the server's user config, plus the search page URL and double back to exit. Locations
 * come from StartApp.locate followed by settle. Dialogs are read with
 * ShadowDialog.getLatestDialog, and started activities from the shadow's next started intent,
 * which a test then starts itself to follow the flow. Each test uses its own phone number, keeping
 * their server records apart.
 */
package com.tormelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.tormelix.Bean.Userinfo;
import com.tormelix.activity.ChooseCityActivity;
import com.tormelix.activity.LoginActivity;
import com.tormelix.activity.MainActivity;
import com.tormelix.activity.MyCenterActivity;
import com.tormelix.activity.WebActivity;
import com.tormelix.utils.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: start, location, city choice, search and exit. */
public class MainTest extends AppTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		// Only the most recently shown dialog is read, so a test must check a dialog before
		// another one opens.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTabsLoadsSignedConfigAndOffersUpdate() {
		loggedIn("13800000001");
		MainActivity main = start(MainActivity.class);
		SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.viewpagertab);
		String[] titles = {"首页", "优惠", "附近", "攻略", "找卡"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabs.getTabAt(i).findViewById(R.id.tv_tabname)).getText().toString());
		}
		// A non-null stored config shows the config request ran during start and its answer was
		// saved.
		assertNotNull("config saved", FileUtil.getUserConf(main));
		assertEquals("更新提示", dialogText(R.id.cusdialog_title_text_left));
		assertTrue(dialogText(R.id.cusdialog_context_text_left).contains("download.shtml"));
		// Confirming the update dialog should fire an ACTION_VIEW intent at the download page
		// under SERVER.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure_text_left).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().toString().startsWith(SERVER + "/yhm/page/wap/download.shtml"));
	}

	@Test
	public void expiredLoginOffersReloginThatLogsOut() {
		Userinfo user = loggedIn("13800000002");
		// Logging in again for the same phone makes the token saved by loggedIn the out-of-date
		// one, which start is expected to report as expired.
		post("user/login", "phone=13800000002&code=" + server.lastCode("13800000002"));
		MainActivity main = start(MainActivity.class);
		assertEquals("登录已过期，请重新登录", dialogText(R.id.cusdialog_context_text_left));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure_text_left).performClick();
		// After the relogin button, the saved token reads as the empty string and LoginActivity is
		// the next activity.
		assertEquals("", FileUtil.getToken(main));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The Userinfo returned earlier still holds its token; only the stored login is cleared.
		assertFalse(user.getToken().isEmpty());
	}

	@Test
	public void locationFixSetsSavesAndPostsCityAndShowsNearbyCount() {
		loggedIn("13800000003");
		MainActivity main = start(MainActivity.class);
		StartApp.locate(main, "北京", 39.9042, 116.4074);
		settle();
		assertEquals("北京", text(main, R.id.tv_city));
		assertEquals("北京", FileUtil.getcity(main));
		// The location reached the server too: the user's conf record holds the city and the
		// latitude within 1e-9.
		JsonObject conf = server.user("13800000003").getAsJsonObject("conf");
		assertEquals("北京", conf.get("city").getAsString());
		assertEquals(39.9042, conf.get("lat").getAsDouble(), 1e-9);
		// Tab 2 is 附近 in the titles above; its badge is expected to show the nearby count, 2 for
		// this location.
		TextView badge = (TextView) ((SmartTabLayout) main.findViewById(R.id.viewpagertab)).getTabAt(2)
				.findViewById(R.id.tv_tip);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void chosenCityWinsOverLaterFixes() {
		// A city saved before start counts as the user's choice. The later location of 北京 goes to
		// MainActivity.desc_city, while the title and desc keep 上海.
		FileUtil.savecity(context, "上海");
		MainActivity main = start(MainActivity.class);
		StartApp.locate(main, "北京", 39.9042, 116.4074);
		settle();
		assertEquals("上海", text(main, R.id.tv_city));
		assertEquals("上海", MainActivity.desc);
		assertEquals("北京", MainActivity.desc_city);
	}

	@Test
	public void chooseCityComesBackSavedAndPosted() {
		loggedIn("13800000004");
		MainActivity main = start(MainActivity.class);
		StartApp.locate(main, "北京", 39.9042, 116.4074);
		settle();
		click(main.findViewById(R.id.tv_city));
		Intent request = shadowOf(main).getNextStartedActivity();
		// The chooser is opened with the located city in the "city_select" extra.
		assertEquals("北京", request.getStringExtra("city_select"));
		ChooseCityActivity chooser = start(ChooseCityActivity.class, request);
		ListView groups = (ListView) chooser.findViewById(R.id.ly_city);
		// populateItems creates the list rows without a real draw, so getChildAt returns them.
		shadowOf(groups).populateItems();
		// Group 0 holds the located city; group 1 is the city grid where 上海 sits at position 1.
		GridView located = (GridView) groups.getChildAt(0).findViewById(R.id.gridview);
		assertEquals("北京", ((TextView) located.getChildAt(0)).getText().toString());
		GridView cities = (GridView) groups.getChildAt(1).findViewById(R.id.gridview);
		TextView shanghai = (TextView) cities.getChildAt(1);
		assertEquals("上海", shanghai.getText().toString());
		assertNotSame(((TextView) cities.getChildAt(0)).getCurrentTextColor(), shanghai.getCurrentTextColor());
		cities.performItemClick(shanghai, 1, 1);
		assertTrue(chooser.isFinishing());
		// Robolectric does not hand results back by itself; receiveResult passes the chooser's
		// result code and intent to main as its activity result.
		shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		settle();
		assertEquals("上海", text(main, R.id.tv_city));
		assertEquals("上海", FileUtil.getcity(main));
		assertEquals("上海", server.user("13800000004").getAsJsonObject("conf").get("city").getAsString());
	}

	@Test
	public void searchOpensSearchPageWithCityAndPosition() {
		MainActivity main = start(MainActivity.class);
		StartApp.locate(main, "北京", 39.9042, 116.4074);
		settle();
		click(main.findViewById(R.id.tv_title));
		Intent intent = shadowOf(main).getNextStartedActivity();
		WebActivity web = start(WebActivity.class, intent);
		// Without a login the token parameter is empty, while city and coordinates come from the
		// location; the city stays unencoded in the URL.
		assertEquals(SERVER + "/yhm/page/wap/search_shop.shtml?token=&city=北京&reflat=39.9042&reflng=116.4074",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void backTwiceWithinTwoSecondsClosesEveryActivity() throws InterruptedException {
		MainActivity main = start(MainActivity.class);
		MyCenterActivity centre = start(MyCenterActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", toast());
		// Real time passes here, not looper time. The first press only toasts, and a press 2.1 s
		// later is too late, so it just warns again. The third press follows within two seconds
		// and closes every activity, including MyCenterActivity.
		Thread.sleep(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse("a press after 2 s only warns again", main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
		assertTrue(centre.isFinishing());
	}
}
