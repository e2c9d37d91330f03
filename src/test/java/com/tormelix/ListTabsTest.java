/*
 * Drives the flows and guides lists on the main screen through Robolectric. A pull at the bottom
 * should append the next page, and a pull at the top should reload the first page. Tapping a row
 * should open a WebActivity whose URL depends on that row. The pull helpers first scroll the list
 * and idle the main looper, then drag the list's parent, which is the view that takes the pull
 * gesture. The expected counts follow the server's data of 25 flows and 15 guides served 10 per
 * page.
 */
package com.tormelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormelix.activity.MainActivity;
import com.tormelix.activity.WebActivity;

import org.junit.Test;

import standin.AppServer;

/** The two list tabs: flows (首页) and guides (攻略), paged by pulls. */
public class ListTabsTest extends AppTest {

	private void pullDownAtTop(ListView list) {
		list.setSelection(0);
		// Idling runs the queued scroll layout before the drag, so the drag starts with the first
		// row really at the top.
		shadowOf(Looper.getMainLooper()).idle();
		drag((View) list.getParent(), 400);
	}

	private void pullUpAtBottom(ListView list) {
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// If the list could still scroll down, the drag would move the list instead of pulling, so
		// the precondition is asserted before dragging.
		assertFalse("list at its bottom", list.canScrollVertically(1));
		// A negative distance drags upward, the pull-up gesture; pullDownAtTop uses +400 for the
		// opposite direction.
		drag((View) list.getParent(), -400);
	}

	private String openedUrl(Activity from, View row) {
		// The click only records the intent on the shadow; start below launches it so its WebView
		// loads the page.
		row.performClick();
		WebActivity web = start(WebActivity.class, shadowOf(from).getNextStartedActivity());
		return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void flowsPullUpAppendsNextPagesPullDownReloadsFirstPage() {
		MainActivity main = start(MainActivity.class);
		ListView flows = (ListView) main.findViewById(R.id.lv_flows);
		// With 25 flows at 10 a page the counts go 10, 20, 25; the fourth page is empty, so the
		// list keeps its 25 rows and a toast says there is no more.
		assertEquals(10, flows.getCount());
		pullUpAtBottom(flows);
		assertEquals(20, flows.getCount());
		pullUpAtBottom(flows);
		assertEquals(25, flows.getCount());
		pullUpAtBottom(flows);
		assertEquals("empty page keeps the list", 25, flows.getCount());
		assertEquals("没有更多数据", toast());
		// Pulling down replaces the rows with page 1, so the count drops back to 10 and the next
		// pull up loads page 2 again, giving 20.
		pullDownAtTop(flows);
		assertEquals(10, flows.getCount());
		assertEquals("活动", ((TextView) flows.getChildAt(0).findViewById(R.id.tv_flow_type)).getText().toString());
		pullUpAtBottom(flows);
		assertEquals("count starts again from the first page", 20, flows.getCount());
	}

	@Test
	public void firstPagesLostThenAPullUpStartsBothLists() {
		// Stopping the server before start makes both first-page loads fail. The server comes back
		// on the port parsed from the end of SERVER, so ":8080" would give 8080.
		server.stop();
		MainActivity main = start(MainActivity.class);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		settle();
		server = AppServer.start(Integer.parseInt(SERVER.substring(SERVER.lastIndexOf(':') + 1)));
		ListView flows = (ListView) main.findViewById(R.id.lv_flows);
		ListView guides = (ListView) main.findViewById(R.id.lv_gonglue);
		assertEquals(0, flows.getCount() + guides.getCount());
		// The expected counts are those of page 2, not page 1: 10 of the 25 flows, and the last 5
		// of the 15 guides.
		pullUpAtBottom(flows);
		assertEquals("page 2 of 25 flows", 10, flows.getCount());
		pullUpAtBottom(guides);
		assertEquals("page 2 of 15 guides", 5, guides.getCount());
	}

	@Test
	public void flowRowOpensThePageItsTypeAsksFor() {
		String token = loggedIn("13800000011").getToken();
		MainActivity main = start(MainActivity.class);
		ListView flows = (ListView) main.findViewById(R.id.lv_flows);
		// Rows 1 to 4 carry types that map to these page names in order, so row i opens its page
		// with id i+1.
		String[] pages = {"activity_detail", "hsh_detail", "guide_detail", "subject_detail"};
		for (int i = 0; i < pages.length; i++) {
			// Selecting row i scrolls it to the top, so after idling it is child 0 of the visible
			// rows.
			flows.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SERVER + "/yhm/page/wap/" + pages[i] + ".shtml?id=" + (i + 1) + "&token=" + token,
					openedUrl(main, flows.getChildAt(0)));
		}
	}

	@Test
	public void guidesTabPagesAndOpensAGuide() {
		String token = loggedIn("13800000012").getToken();
		MainActivity main = start(MainActivity.class);
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
		settle();
		ListView guides = (ListView) main.findViewById(R.id.lv_gonglue);
		assertEquals(10, guides.getCount());
		pullUpAtBottom(guides);
		// Page 1 gives 10 guides and page 2 the remaining 5 of 15, so 15 rows in all.
		assertEquals(20 - 5, guides.getCount());
		guides.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SERVER + "/yhm/page/wap/guide_detail.shtml?id=1&token=" + token,
				openedUrl(main, guides.getChildAt(0)));
	}
}
