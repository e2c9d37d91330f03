/*
 * Covers MainActivity's web tabs, the favourites pages opened from MyCenterActivity, and
 * WebActivity's back button and JavaScript calls. webOf switches the pager to a page, idles so
 * that page's fragment is created, and returns the fragment's WebView. pageOf starts WebActivity
 * from an intent and returns its WebView. Loaded URLs are read from Robolectric's shadow WebView,
 * and link clicks and load errors are sent by calling the WebViewClient directly.
 */
package com.tormelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormelix.activity.MainActivity;
import com.tormelix.activity.MyCenterActivity;
import com.tormelix.activity.WebActivity;
import com.tormelix.activity.Web_MoCardFragment;
import com.tormelix.activity.Web_hshFragment;
import com.tormelix.activity.Web_nearFragment;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The web tabs, the favourites pages and the web page screen. */
public class WebTest extends AppTest {

	private static WebView webOf(MainActivity main, int page, Class<? extends Fragment> tab) {
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(page);
		// Idling lets the pager create the fragment and its view before the fragments are
		// searched.
		ShadowLooper.idleMainLooper();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// The first added fragment of the given class supplies the WebView; none of that class
			// throws below.
			if (tab.isInstance(f)) return (WebView) f.getView().findViewById(R.id.web_view);
		}
		throw new AssertionError(tab + " not shown");
	}

	private WebView pageOf(Intent intent) {
		return (WebView) start(WebActivity.class, intent).findViewById(R.id.web_view);
	}

	@Test
	public void webTabsLoadTheirPagesAndOpenLinksInWebActivity() {
		String token = loggedIn("13800000021").getToken();
		MainActivity main = start(MainActivity.class);
		StartApp.locate(main, "北京", 39.9042, 116.4074);
		settle();
		String page = SERVER + "/yhm/page/wap/";
		WebView[] tabs = {webOf(main, 1, Web_hshFragment.class), webOf(main, 2, Web_nearFragment.class),
				webOf(main, 4, Web_MoCardFragment.class)};
		// The hsh page is keyed by city, the nearby page by coordinates, and the card list by the
		// token alone.
		String[] urls = {page + "hsh.shtml?token=" + token + "&city=北京",
				page + "index.shtml?token=" + token + "&reflat=39.9042&reflng=116.4074",
				page + "card_list.shtml?token=" + token};
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(urls[i], shadowOf(tabs[i]).getLastLoadedUrl());
			String link = page + "hsh_detail.shtml?id=" + i;
			// Returning true means the tab does not load the link itself; instead it starts
			// WebActivity with the link in its "url" extra.
			assertTrue(shadowOf(tabs[i]).getWebViewClient().shouldOverrideUrlLoading(tabs[i], link));
			assertEquals(link, shadowOf(main).getNextStartedActivity().getStringExtra("url"));
		}
		WebViewClient client = shadowOf(tabs[0]).getWebViewClient();
		WebResourceError error = new WebResourceError() {
			public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
		};
		// A failed image, not the main frame, leaves the page. A failed main frame replaces the
		// body through a javascript: URL.
		client.onReceivedError(tabs[0], request(page + "logo.png", false), error);
		assertEquals("a failed image leaves the page", urls[0], shadowOf(tabs[0]).getLastLoadedUrl());
		client.onReceivedError(tabs[0], request(urls[0], true), error);
		assertTrue(shadowOf(tabs[0]).getLastLoadedUrl().startsWith("javascript:document.body.innerHTML="));
	}

	private static WebResourceRequest request(String url, boolean mainFrame) {
		return (WebResourceRequest) Proxy.newProxyInstance(WebTest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class},
				(proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) mainFrame : Uri.parse(url));
	}

	@Test
	public void pullOnWebTabShowsIndicatorForTwoSeconds() {
		MainActivity main = start(MainActivity.class);
		ViewGroup layout = (ViewGroup) webOf(main, 1, Web_hshFragment.class).getParent();
		// Child 1 of the WebView's parent is the pull indicator.
		View indicator = layout.getChildAt(1);
		drag(layout, 400);
		assertEquals(View.VISIBLE, indicator.getVisibility());
		// After two seconds of looper time the indicator is hidden again.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, indicator.getVisibility());
	}

	@Test
	public void favouritesOpenWithTheToken() {
		String token = loggedIn("13800000022").getToken();
		MyCenterActivity centre = start(MyCenterActivity.class);
		// Each favourites entry opens WebActivity on its page with the user's token.
		click(centre.findViewById(R.id.ly_fav_shop));
		assertEquals(SERVER + "/yhm/page/wap/attention_shop.shtml?token=" + token,
				shadowOf(pageOf(shadowOf(centre).getNextStartedActivity())).getLastLoadedUrl());
		click(centre.findViewById(R.id.ly_fav_huodong));
		assertEquals(SERVER + "/yhm/page/wap/attention_reward.shtml?token=" + token,
				shadowOf(pageOf(shadowOf(centre).getNextStartedActivity())).getLastLoadedUrl());
	}

	/** A page that went on to a second one; Robolectric's WebView keeps history only when told. */
	private WebActivity visitedTwo(String first) {
		WebActivity web = start(WebActivity.class, new Intent(context, WebActivity.class).putExtra("url", first));
		WebView view = (WebView) web.findViewById(R.id.web_view);
		String second = SERVER + "/yhm/page/wap/b.shtml";
		// In WebActivity the client loads a link in place, unlike the tabs. History is pushed by
		// hand because the shadow WebView records none.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, second);
		assertEquals(second, shadowOf(view).getLastLoadedUrl());
		shadowOf(view).pushEntryToHistory(first);
		shadowOf(view).pushEntryToHistory(second);
		return web;
	}

	@Test
	public void backButtonGoesBackThenClosesButFavouriteShopsCloseAtOnce() {
		WebActivity web = visitedTwo(SERVER + "/yhm/page/wap/a.shtml");
		// The first back goes back through history; the second, with no page left to go back to,
		// closes the screen.
		click(web.findViewById(R.id.web_back));
		assertFalse(web.isFinishing());
		click(web.findViewById(R.id.web_back));
		assertTrue(web.isFinishing());
		// On the favourite shops page a single back closes the screen even though history exists.
		web = visitedTwo(SERVER + "/yhm/page/wap/attention_shop.shtml?token=");
		click(web.findViewById(R.id.web_back));
		assertTrue(web.isFinishing());
	}

	@Test
	public void javascriptCallsCloseOrReturnToMain() throws Exception {
		String[] calls = {"Js_finish", "Js_Continue", "Js_MyAccount"};
		// Js_finish only closes; Js_Continue and Js_MyAccount also return to MainActivity with
		// "fragment" 0 and 2.
		Integer[] tabs = {null, 0, 2};
		for (int i = 0; i < calls.length; i++) {
			Intent intent = new Intent(context, WebActivity.class).putExtra("url", SERVER + "/yhm/page/wap/a.shtml");
			WebActivity web = start(WebActivity.class, intent);
			// The interface is the object the page reaches under the name "yhm".
			Object js = shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("yhm");
			Method call = js.getClass().getMethod(calls[i]);
			// setAccessible lets the call go through even when the interface's class is not
			// public.
			call.setAccessible(true);
			call.invoke(js);
			assertTrue(web.isFinishing());
			Intent next = shadowOf(web).getNextStartedActivity();
			if (tabs[i] == null) {
				assertNull(next);
			} else {
				assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(tabs[i].intValue(), next.getIntExtra("fragment", -1));
			}
		}
	}
}
