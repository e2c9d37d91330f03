/*
 * Base class for the app's Robolectric tests. Before each test it starts AppServer on the port
 * taken from the tormelix.server system property, takes the application context and resets static
 * fields of BaseActivity and MainActivity so values left by one test do not reach the next; after
 * each test it stops the server. The helpers start activities, click, drag and type, and every
 * action that can send requests ends in settle, which waits until no thread whose name starts with
 * KJ is alive. post talks to the server directly for setup, and loggedIn uses it to register a
 * phone and save the user as a login would.
 */
package com.tormelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormelix.Bean.Userinfo;
import com.tormelix.activity.BaseActivity;
import com.tormelix.activity.MainActivity;
import com.tormelix.utils.FileUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import standin.AppServer;

/** Base of the app's tests: the service stand-in runs for each test; helpers wait for requests. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.CityGeocoder.class)
public abstract class AppTest {
	/** Android's Geocoder as the test's reverse-geocoding service: every point is in one city. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * The locality every reverse lookup returns, whatever the coordinates; it is static, null
		 * unless set, and not reset between tests.
		 */
		static String city;

		@Implementation
		protected static boolean isPresent() {
			// Reports the service as available, as Geocoder.isPresent would on a device that has
			// one.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.CHINA);
			address.setLocality(city);
			return Arrays.asList(address);
		}
	}

	/**
	 * Base URL of the server; startServer takes the port after the last colon, and post puts this
	 * in front of every path.
	 */
	protected static final String SERVER = System.getProperty("tormelix.server");
	protected AppServer server;
	protected Context context;

	@Before
	public void startServer() {
		// E.g. a value ending in :8080 makes the server listen on 8080.
		server = AppServer.start(Integer.parseInt(SERVER.substring(SERVER.lastIndexOf(':') + 1)));
		context = RuntimeEnvironment.getApplication();
		// Static fields outlive a single test, so they are reset here; otherwise values set by an
		// earlier test would carry over.
		BaseActivity.showToast = false;
		MainActivity.desc = "";
		MainActivity.desc_city = "";
		MainActivity.geoLat = null;
		MainActivity.geoLng = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until no request or image fetch is in flight. */
	protected void settle() {
		// Up to 2000 rounds with a 5 ms sleep, about ten seconds of waiting plus work time, before
		// the test fails.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Idles and checks twice, because running one callback can start another request; only
			// two quiet checks in a row end the wait.
			if (!busy()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (!busy()) return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("requests did not finish");
	}

	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Any live thread whose name starts with KJ counts as a request or image fetch still
			// in flight.
			if (t.isAlive() && t.getName().startsWith("KJ")) return true;
		}
		return false;
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs the launch lifecycle up to a resumed, visible activity, and settle then waits
		// for the requests the screen sends on start.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		settle();
		return controller.get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(context, cls));
	}

	protected void click(View view) {
		// Cleared before each click, as in startServer, so no click runs with a value left by the
		// one before.
		BaseActivity.showToast = false;
		view.performClick();
		settle();
	}

	/** A finger drag of dy pixels down (dy > 0) or up over the view's middle, then a settle. */
	protected void drag(View view, float dy) {
		float x = view.getWidth() / 2f;
		// Starts 10 px inside the edge the finger moves away from, e.g. dy = 200 on a 500 px view
		// goes from y 10 to 210, and dy = -200 goes from 490 to 290.
		float y = dy > 0 ? 10 : view.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves of dy/5 each, measured from the start, so a pull is decided as soon as a
		// fifth of dy passes the touch slop.
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
		}
		// Released at the full dy, the distance SwipyRefreshLayout compares with its trigger
		// distance.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
		settle();
	}

	protected void type(TextView view, String text) {
		// setText still runs the view's TextWatchers, which the phone formatting in the register
		// test depends on.
		view.setText(text);
	}

	protected static String toast() {
		// Text of the latest toast made from plain text; toastView reads the app's own toast view.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Text of the latest ToastView, which the app builds from its own layout. */
	protected static String toastView() {
		// Throws when no toast was shown or its view has no tv_message.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message))
				.getText().toString();
	}

	/** Registers a phone at the stand-in and saves the user in the app, as a login does. */
	protected Userinfo loggedIn(String phone) {
		// regist needs the code just sent, which is read back from the server; the reply's
		// response.cont has the shape of Userinfo.
		post("sms/send", "phone=" + phone);
		JsonObject reply = post("user/regist", "phone=" + phone + "&code=" + server.lastCode(phone));
		Userinfo user = new Gson().fromJson(reply.getAsJsonObject("response").get("cont"), Userinfo.class);
		FileUtil.saveUserInfo(context, user);
		return user;
	}

	/** A form post straight to the stand-in, for setting up state. */
	protected static JsonObject post(String path, String form) {
		try {
			// Each path becomes SERVER/yhm/api/<path>.shtml, e.g. sms/send goes to
			// /yhm/api/sms/send.shtml; the form is sent as given, so values with special
			// characters need enc.
			HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/yhm/api/" + path + ".shtml")
					.openConnection();
			// Asking for output turns the connection into a POST.
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
			}
		} catch (Exception e) {
			// Any I/O or parse failure, including an error status that makes getInputStream throw,
			// fails the calling test.
			throw new AssertionError(e);
		}
	}

	protected static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// UTF-8 is always supported, so this is reached only because encode declares a checked
			// exception.
			throw new AssertionError(e);
		}
	}
}
