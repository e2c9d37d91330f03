/*
 * Robolectric tests of the account screens: they start real activities, type into and click their
 * views, then check three things: the next activity the app asked for, what AppServer recorded,
 * and what FileUtil saved. AppTest starts a server for each test. Its loggedIn helper registers a
 * phone on the server and stores the user locally, so most tests begin logged in. The tests cover
 * the personal centre, registration and its terms, SMS login and its failures, nickname and avatar
 * editing, feedback, about and logout.
 */
package com.tormelix;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.Userinfo;
import com.tormelix.activity.*;
import com.tormelix.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Personal centre, registration, login and settings, driven through the screens. */
public class AccountTest extends AppTest {
	/**
	 * Passes CheckUtils.isMobile: 11 digits starting with 1.
	 */
	static final String PHONE = "13812345678";

	/**
	 * Removes and returns the next activity start recorded for the activity, or null when none is
	 * left, so each call consumes one start.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Class name of the intent's explicit target; an implicit intent has no component and makes
	 * this throw.
	 */
	static String target(Intent i) {
		return i.getComponent().getClassName();
	}

	/**
	 * Reads tv_msg in the latest AlertDialog, the view in which the app's message dialogs put
	 * their text.
	 */
	static String dialogMsg() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_msg)).getText().toString();
	}

	/**
	 * Empty after logout, as settingsOpenFeedbackAndAboutAndLogOut checks.
	 */
	String serverToken() {
		return server.user(PHONE).get("token").getAsString();
	}

	/**
	 * Opens the login screen with the phone typed in and nothing clicked yet.
	 */
	LoginActivity login(String phone) {
		LoginActivity login = start(LoginActivity.class);
		type(login.findViewById(R.id.edt_phone_login), phone);
		return login;
	}

	LoginActivity askCode(String phone) {
		LoginActivity login = login(phone);
		// click settles, so the code request has finished and its toast or dialog can be read as
		// soon as this returns.
		click(login.findViewById(R.id.btn_get_message));
		return login;
	}

	@Test
	public void personalCentreSendsGuestsToLoginAndShowsTheUser() {
		MainActivity main = start(MainActivity.class);
		click(main.findViewById(R.id.btn_xin));
		// The centre is started from the intent btn_xin requested, and the same intent is reused
		// for each later start.
		Intent centre = next(main);
		MyCenterActivity my = start(MyCenterActivity.class, centre);
		assertEquals(View.VISIBLE, my.findViewById(R.id.ly_myfrag_unlogin).getVisibility());
		// As a guest, each of these entries must lead to LoginActivity; next consumes every start,
		// so each iteration checks only its own click.
		for (int id : new int[] {R.id.ly_mypeg, R.id.ly_mycard, R.id.ly_bank, R.id.ly_fav_shop,
				R.id.ly_fav_huodong, R.id.tv_more}) {
			click(my.findViewById(id));
			assertEquals(LoginActivity.class.getName(), target(next(my)));
		}
		Userinfo user = loggedIn(PHONE);
		// A fresh centre is started so the checks see the screen as built with the saved user.
		my = start(MyCenterActivity.class, centre);
		assertEquals(View.VISIBLE, my.findViewById(R.id.rdimg_userlogo).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.ly_myfrag_unlogin).getVisibility());
		TextView name = my.findViewById(R.id.tv_myfrag_nickname);
		// Right after registering, the nickname view shows the phone number.
		assertEquals(PHONE, name.getText().toString());
		user.setNickname("小明");
		// The name is changed only in FileUtil and not on the server, so the next check shows the
		// screen takes it from local storage.
		FileUtil.saveUserInfo(context, user);
		my = start(MyCenterActivity.class, centre);
		assertEquals("小明", ((TextView) my.findViewById(R.id.tv_myfrag_nickname)).getText().toString());
	}

	@Test
	public void registeringSendsACodeThenSavesTheUser() {
		RegisterActivity reg = start(RegisterActivity.class);
		TextView phone = reg.findViewById(R.id.edt_phone);
		type(phone, PHONE);
		// The field formats the phone into 3-4-4 groups with dashes as it is typed, so the extra
		// passed on is compared with the dashes removed.
		assertEquals("138-1234-5678", phone.getText().toString());
		click(reg.findViewById(R.id.btn_register));
		// The register button must have asked the server for a code, which the server keeps as the
		// last code for this phone.
		String code = server.lastCode(PHONE);
		assertNotNull(code);
		Intent step2 = next(reg);
		assertEquals(Register2Activity.class.getName(), target(step2));
		assertEquals(PHONE, step2.getStringExtra("phone").replace("-", ""));
		Register2Activity reg2 = start(Register2Activity.class, step2);
		// The code is read back from the server, where a user would read it from the SMS.
		type(reg2.findViewById(R.id.edt_code), code);
		click(reg2.findViewById(R.id.btn_register2));
		// Registering must store the server's token locally and close the second step.
		assertFalse(FileUtil.getToken(context).isEmpty());
		assertEquals(serverToken(), FileUtil.getToken(context));
		assertTrue(reg2.isFinishing());
	}

	@Test
	public void termsOpenFromRegisterAndUncheckedAgreementBlocksRegistering() {
		// Started directly with a dashed phone extra, in the form RegisterActivity passes it.
		Register2Activity reg2 = start(Register2Activity.class,
				new Intent(context, Register2Activity.class).putExtra("phone", "138-1234-5678"));
		click(reg2.findViewById(R.id.tv_agree));
		WebActivity web = start(WebActivity.class, next(reg2));
		assertEquals("免责条款", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
		// The terms are a bundled asset page and not a server page.
		assertThat(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl(),
				containsString("file:///android_asset/proxy.html"));
		// The code is requested straight from the server because this screen was opened without
		// the first step.
		post("sms/send", "phone=" + PHONE);
		type(reg2.findViewById(R.id.edt_code), server.lastCode(PHONE));
		// The first click on check_img unchecks the agreement, which starts checked, so
		// registering is then refused.
		click(reg2.findViewById(R.id.check_img));
		click(reg2.findViewById(R.id.btn_register2));
		assertEquals("请同意阅读并同意用户服务协议", toastView());
		// No user exists on the server after the refused attempt, so no registration went through.
		assertNull(server.user(PHONE));
		click(reg2.findViewById(R.id.check_img));
		click(reg2.findViewById(R.id.btn_register2));
		assertNotNull(server.user(PHONE));
	}

	@Test
	public void loginWithSmsCodeSavesTheUserAndReturnsOk() {
		// Registering and then logging out locally leaves the phone known to the server while the
		// app holds no token.
		loggedIn(PHONE);
		FileUtil.Logout(context);
		LoginActivity login = askCode(PHONE);
		assertEquals("验证码发送成功", toastView());
		type(login.findViewById(R.id.edt_code), server.lastCode(PHONE));
		click(login.findViewById(R.id.btn_login));
		assertEquals(serverToken(), FileUtil.getToken(context));
		// Login reports RESULT_OK to whoever started it and then closes.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
	}

	@Test
	public void nicknameEditedInSettingsIsSavedAndShown() {
		loggedIn(PHONE);
		SettingActivity set = start(SettingActivity.class);
		click(set.findViewById(R.id.ly_nickname));
		Intent edit = next(set);
		assertEquals(NickNameActivity.class.getName(), target(edit));
		// Settings passes the current nickname, which NickNameActivity uses to prefill its field.
		assertTrue(edit.hasExtra("nickname"));
		NickNameActivity nick = start(NickNameActivity.class, edit);
		type(nick.findViewById(R.id.edt_nickname), "小明");
		click(nick.findViewById(R.id.btn_save_nickname));
		assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
		Intent result = shadowOf(nick).getResultIntent();
		assertEquals("小明", result.getStringExtra("nickname"));
		// Hands the result back to settings as the system would; settle then lets the update
		// request finish.
		shadowOf(set).receiveResult(edit, Activity.RESULT_OK, result);
		settle();
		// The new name must reach the server, the settings view and the saved user.
		assertEquals("小明", server.user(PHONE).get("nickname").getAsString());
		assertEquals("小明", ((TextView) set.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("小明", FileUtil.getUserInfo(context).getNickname());
	}

	/** Avatar -> that button of the pop-up; returns the request the app sends. */
	Intent avatarFrom(SettingActivity set, int button) {
		click(set.findViewById(R.id.ly_rdimg_userlogo_set));
		// The avatar click shows a PopupWindow, which the application shadow records as the latest
		// one.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(pop.getContentView().findViewById(button));
		return next(set);
	}

	/** A 300 x 200 JPEG that the gallery hands back. */
	Intent picked() {
		Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The pixels are blank and only the size matters, so the crop from 300 x 200 to 200 x 200
		// can be seen.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Opening this URI through the content resolver now yields these JPEG bytes, as a real
		// gallery pick would.
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
		return new Intent().setData(uri);
	}

	/** Avatar -> gallery, handing back the JPEG; returns the crop request the app sends. */
	Intent pickPicture(SettingActivity set) {
		Intent pick = avatarFrom(set, R.id.Button1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Returning the picked image must make settings ask for a crop straight away.
		shadowOf(set).receiveResult(pick, Activity.RESULT_OK, picked());
		Intent crop = next(set);
		assertEquals(CropImageActivity.class.getName(), target(crop));
		return crop;
	}

	@Test
	public void avatarPickedFromGalleryIsCroppedAndUploaded() {
		loggedIn(PHONE);
		SettingActivity set = start(SettingActivity.class);
		Intent crop = pickPicture(set);
		CropImageActivity cropper = start(CropImageActivity.class, crop);
		click(cropper.findViewById(R.id.btn_crop_ok));
		// CropImageActivity writes over the file at the path it got: 300 x 200 is cut to a 200 x
		// 200 square and scaled to 200, so both sides stay 200.
		Bitmap out = BitmapFactory.decodeFile(crop.getStringExtra("path"));
		assertEquals(200, out.getWidth());
		assertEquals(200, out.getHeight());
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		// The crop returns no data, so settings has only the path it chose to work from.
		shadowOf(set).receiveResult(crop, Activity.RESULT_OK, null);
		settle();
		String img = server.user(PHONE).get("img").getAsString();
		assertNotEquals("", img);
		// The picture is fetched back from the server to show that the cropped file, not the
		// original, was uploaded.
		byte[] pic = server.picture(img);
		assertEquals(200, BitmapFactory.decodeByteArray(pic, 0, pic.length).getWidth());
		assertEquals(img, FileUtil.getUserInfo(context).getImg());
	}

	@Test
	public void cancelledCameraOrCropUploadsNothingAndAPickOutlivesRecreation() {
		loggedIn(PHONE);
		// Built with a controller instead of start so the same activity can be recreated later in
		// the test.
		ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
		settle();
		SettingActivity set = controller.get();
		Intent camera = avatarFrom(set, R.id.Button2);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(set).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull("no crop of an empty file", next(set));
		// A crop cancelled after a real pick must upload nothing, so the server's img stays empty.
		shadowOf(set).receiveResult(pickPicture(set), Activity.RESULT_CANCELED, null);
		settle();
		assertEquals("", server.user(PHONE).get("img").getAsString());

		// A gallery pick is started and the activity is recreated before the result comes back.
		assertEquals(Intent.ACTION_GET_CONTENT, avatarFrom(set, R.id.Button1).getAction());
		set = controller.recreate().get();
		settle();
		// The results are delivered by request code to the recreated instance, which still has to
		// produce a crop request and then an upload.
		shadowOf(set).callOnActivityResult(3, Activity.RESULT_OK, picked());
		assertEquals(CropImageActivity.class.getName(), target(next(set)));
		shadowOf(set).callOnActivityResult(2, Activity.RESULT_OK, null);
		settle();
		assertNotEquals("", server.user(PHONE).get("img").getAsString());
	}

	@Test
	public void settingsOpenFeedbackAndAboutAndLogOut() {
		loggedIn(PHONE);
		String token = FileUtil.getToken(context);
		SettingActivity set = start(SettingActivity.class);
		click(set.findViewById(R.id.feedback));
		Intent feedback = next(set);
		assertEquals(WebActivity.class.getName(), target(feedback));
		// Feedback gets the token as its only query parameter, while About is opened with its URL
		// unchanged.
		assertEquals(URL_Utils.FEEDBACK_URL + "?token=" + token, feedback.getStringExtra("url"));
		click(set.findViewById(R.id.about_us));
		assertEquals(URL_Utils.ABOUTUS_URL, next(set).getStringExtra("url"));
		click(set.findViewById(R.id.btn_logout));
		assertEquals("", serverToken());
		// Besides the server clearing the token, a later request that carries it must get code -13
		// back.
		assertEquals(-13, post("user/logout", "token=" + token).get("code").getAsInt());
		assertEquals("", FileUtil.getToken(context));
		assertTrue(set.isFinishing());
	}

	@Test
	public void codeRequestStopsOnAccountStateDailyLimitAndNetworkFailure() {
		// A login code for an unregistered phone is refused with a dialog, and no code is sent.
		askCode(PHONE);
		assertEquals("该手机号不存在，请先注册！", dialogMsg());
		assertNull(server.lastCode(PHONE));

		loggedIn(PHONE);
		// loggedIn used one code; it is kept to show that the register screen does not ask for
		// another.
		String code = server.lastCode(PHONE);
		RegisterActivity reg = start(RegisterActivity.class);
		type(reg.findViewById(R.id.edt_phone), PHONE);
		click(reg.findViewById(R.id.btn_register));
		assertEquals("该手机号已存在，请直接登录！", dialogMsg());
		assertEquals(code, server.lastCode(PHONE));
		assertNull(next(reg));

		// Four more sends, added to the one from loggedIn, make five today for this phone, so the
		// app's next request hits the daily limit and the last code stays the same.
		for (int i = 2; i <= 5; i++) post("sms/send", "phone=" + PHONE);
		code = server.lastCode(PHONE);
		askCode(PHONE);
		assertEquals("今日验证码发送数量已达上限", toastView());
		assertEquals(code, server.lastCode(PHONE));

		// With the server stopped, the request fails at the network level and the app shows its
		// network-error toast.
		server.stop();
		askCode(PHONE);
		assertEquals("网络异常，请检查您的网络连接！", toastView());
	}

	@Test
	public void loginRejectsWrongCodeAndUnknownUser() {
		loggedIn(PHONE);
		FileUtil.Logout(context);
		LoginActivity login = login(PHONE);
		// Chooses a six-digit code that differs from the one the server last sent.
		type(login.findViewById(R.id.edt_code), "000000".equals(server.lastCode(PHONE)) ? "111111" : "000000");
		click(login.findViewById(R.id.btn_login));
		assertEquals("验证码错误", toastView());
		assertEquals("", FileUtil.getToken(context));
		assertFalse(login.isFinishing());
		// The same screen is reused with an unknown phone while the code field keeps the wrong
		// code.
		type(login.findViewById(R.id.edt_phone_login), "13900000000");
		click(login.findViewById(R.id.btn_login));
		assertEquals("用户不存在", toastView());
		assertEquals("", FileUtil.getToken(context));
	}
}
