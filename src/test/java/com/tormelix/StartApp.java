/*
 * Starts the app the way a launcher does: it resolves the package's launch intent and starts the
 * activity the intent names. It then sends the app a location and prints the city, tab titles,
 * nearby badge and first flow rows to standard output. The other tests share locate: it sets
 * CityGeocoder.city and simulates a network location through the shadow LocationManager. Callers
 * must settle afterwards so the app can react to it.
 */
package com.tormelix;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.junit.Test;

/** The start command: launches the app as its launcher does, gives it a fix and prints the main screen. */
public class StartApp extends AppTest {

	/** A fix in 北京 through Android's LocationManager, which the AMap stand-in listens to. */
	static void locate(Activity activity, String city, double lat, double lng) {
		// The name gets the 市 suffix, so 北京 becomes 北京市.
		CityGeocoder.city = city + "市";
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
	}

	@SuppressWarnings("unchecked")
	Activity launch() throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity", intent);
		// The unchecked cast is needed because the class name is only known from the intent at run
		// time.
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	@Test
	public void main() throws Exception {
		Activity main = launch();
		locate(main, "北京", 39.9042, 116.4074);
		settle();
		System.out.println("city: " + ((TextView) main.findViewById(R.id.tv_city)).getText());
		SmartTabLayout tabs = (SmartTabLayout) main.findViewById(R.id.viewpagertab);
		PagerAdapter pages = ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < pages.getCount(); i++) {
			CharSequence shown = ((TextView) tabs.getTabAt(i).findViewById(R.id.tv_tabname)).getText();
			// A tab shown only as an icon has an empty name, so its page title is printed in
			// brackets, for example "[附近 icon]".
			titles.append(shown.length() == 0 ? "[" + pages.getPageTitle(i) + " icon]" : shown).append(' ');
		}
		System.out.println("tabs: " + titles);
		TextView badge = (TextView) tabs.getTabAt(2).findViewById(R.id.tv_tip);
		System.out.println("nearby badge: " + badge.getText());
		ListView flows = (ListView) main.findViewById(R.id.lv_flows);
		// At most five rows are printed, and fewer if fewer are laid out.
		for (int i = 0; i < Math.min(5, flows.getChildCount()); i++) {
			System.out.println("flow row " + (i + 1) + ": "
					+ ((TextView) flows.getChildAt(i).findViewById(R.id.tv_flow_type)).getText());
		}
	}
}
