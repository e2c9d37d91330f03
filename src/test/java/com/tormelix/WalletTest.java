/*
 * Walks a logged-in user from MyCenterActivity into the wallet, coupon and bank screens, and
 * checks them against the server's user record. openFromCenter clicks an entry, checks which
 * activity the click asked for and starts it. submit fills a withdraw form through an id array and
 * returns the toast. press sends real touch events to the bank grid, so the view's own tap and
 * long-press handling decides the outcome. The user starts at a balance of 200, which each
 * accepted withdrawal lowers on the server.
 */
package com.tormelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tormelix.activity.BankActivity;
import com.tormelix.activity.MyCenterActivity;
import com.tormelix.activity.MyMoneyActivity;
import com.tormelix.activity.MyPornActivity;
import com.tormelix.activity.WithdrawCashActivity;
import com.tormelix.utils.CheckUtils;
import com.tormelix.utils.FileUtil;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The personal center's wallet, coupons and banks, for a logged-in user. */
public class WalletTest extends AppTest {
	/**
	 * The wallet shows ¥200.0 for this user on opening, so balances below are counted down from
	 * 200.
	 */
	static final String PHONE = "13800000001";
	/**
	 * A 16-digit number in groups of four, the form the card check accepts.
	 */
	static final String CARD = "6222 0212 3456 7890";
	/** Card, name and amount fields and the submit button of the withdraw dialog and screen. */
	static final int[] DIALOG = {R.id.edt_card_num, R.id.edt_name, R.id.edt_tixian, R.id.btn_ok};
	/**
	 * Same order as DIALOG, so submit uses one index for both forms; index 3 is the submit button.
	 */
	static final int[] SCREEN = {R.id.edt_bankcardcode, R.id.edt_bankcardname, R.id.edt_cash_value, R.id.btn_cash_ok};

	@Before
	public void freshProcess() {
		BankActivity.mSelectMap.clear(); // a new app process holds no bank choice yet
	}

	<T extends Activity> T openFromCenter(int entry, Class<T> cls) {
		// The activity the click asked for is checked before starting it, so a wrong target fails
		// here and not deeper in the test.
		MyCenterActivity center = start(MyCenterActivity.class);
		click(center.findViewById(entry));
		Intent started = shadowOf(center).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return start(cls, started);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	static View dialogRoot() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Asserting it is showing keeps a test from reading a dialog that has already been
		// dismissed.
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	double balance() {
		return server.user(PHONE).get("balance").getAsDouble();
	}

	/** Types card, name and amount (null: left as is) into a withdraw form, submits it, returns the toast. */
	String submit(View form, int[] ids, String... values) {
		for (int i = 0; i < values.length; i++) {
			// A null value leaves the field as it is, for example a card number already grouped by
			// typing.
			if (values[i] != null) type(form.findViewById(ids[i]), values[i]);
		}
		// Resetting first means the toast read after the click belongs to this submission and not
		// an earlier one.
		ShadowToast.reset();
		click(form.findViewById(ids[3]));
		return toast();
	}

	/** A finger held on a grid cell for holdMs, then lifted. */
	void press(GridView grid, int position, long holdMs) {
		View cell = grid.getChildAt(position);
		// getLeft and getTop are relative to the grid, so x and y are the cell's centre in the
		// grid's coordinates, as dispatchTouchEvent expects.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the looper clock by holdMs lets the tap and long-press timeouts fire or not.
		// The 500 ms after ACTION_UP runs the click handling posted on release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * LONG is 100 ms past the tap plus long-press timeouts, so the hold counts as a long press; 10
	 * ms stays under the tap timeout.
	 */
	static final long LONG = ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100, TAP = 10;

	static String checked(GridView grid) {
		StringBuilder s = new StringBuilder();
		// One character per cell, x checked and - not, so "-xx---" means cells 1 and 2 of six are
		// chosen.
		for (int i = 0; i < grid.getChildCount(); i++) s.append(((Checkable) grid.getChildAt(i)).isChecked() ? 'x' : '-');
		return s.toString();
	}

	static String sorted(String bids) {
		// Sorting makes the comparison ignore order, so "3,2" becomes "2,3".
		String[] ids = bids.split(",");
		Arrays.sort(ids);
		return String.join(",", ids);
	}

	@Test
	public void walletShowsBalanceAndPaysOutThroughDialogAndWithdrawScreen() {
		loggedIn(PHONE);
		MyMoneyActivity money = openFromCenter(R.id.ly_mypeg, MyMoneyActivity.class);
		assertEquals("¥200.0", text(root(money), R.id.tv_money));
		// The wallet opens with the withdraw dialog already showing.
		View dialog = dialogRoot();
		assertEquals("提交成功", submit(dialog, DIALOG, CARD, "张三", "50.5"));
		// 200 - 50.5 = 149.5, both on the server and on screen, and the dialog closes.
		assertEquals(149.5, balance(), 0);
		assertEquals("¥149.5", text(root(money), R.id.tv_money));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(money.findViewById(R.id.btn_tixian));
		Intent open = shadowOf(money).getNextStartedActivity();
		// The withdraw screen receives the balance as a string extra.
		assertEquals("149.5", open.getStringExtra("accountCash"));
		WithdrawCashActivity screen = start(WithdrawCashActivity.class, open);
		assertEquals("提交成功", submit(root(screen), SCREEN, CARD, "张三", "49.5"));
		// 149.5 - 49.5 = 100. The screen finishes and starts MyMoneyActivity, which shows the new
		// balance.
		assertEquals(100, balance(), 0);
		assertTrue(screen.isFinishing());
		Intent back = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyMoneyActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("¥100.0", text(root(start(MyMoneyActivity.class, back)), R.id.tv_money));
	}

	@Test
	public void couponsListTypesAndDatesGreyTheUsedOneAndReloadOnRefresh() {
		loggedIn(PHONE);
		MyPornActivity coupons = openFromCenter(R.id.ly_mycard, MyPornActivity.class);
		ListView list = coupons.findViewById(R.id.lv_kaquan);
		// Three coupons, with row 2 the used one.
		assertEquals(3, list.getChildCount());
		View first = list.getChildAt(0), used = list.getChildAt(2);
		assertEquals("招行刷卡满100减10", text(first, R.id.textView15));
		assertEquals("优惠券", text(first, R.id.textView14));
		assertEquals("代金券", text(list.getChildAt(1), R.id.textView14));
		assertEquals("咖啡第二杯半价", text(used, R.id.textView15));
		assertEquals("2024-01-01至2030-01-01有效", text(first, R.id.textView17));
		// The used row's type and date texts are grey; the first row's date text is not.
		int grey = coupons.getColor(R.color.f8f8f);
		assertNotEquals(grey, ((TextView) first.findViewById(R.id.textView17)).getCurrentTextColor());
		assertEquals(grey, ((TextView) used.findViewById(R.id.textView14)).getCurrentTextColor());
		assertEquals(grey, ((TextView) used.findViewById(R.id.textView17)).getCurrentTextColor());
		// Passing the grey used row as the recycled view checks that an active coupon drawn into
		// it loses the grey.
		View reused = list.getAdapter().getView(0, used, list);
		assertNotEquals("a recycled grey row", grey, ((TextView) reused.findViewById(R.id.textView17)).getCurrentTextColor());

		// Robolectric plays the spinner animation without View.onAnimationEnd, which is what makes
		// SwipeRefreshLayout call its listener after a drag; so the pull is given as that call.
		ListAdapter before = list.getAdapter();
		coupons.onRefresh();
		// Settling lets the reload finish. It must bring a new adapter with 3 rows and stop the
		// refresh spinner.
		settle();
		assertNotSame(before, list.getAdapter());
		assertEquals(3, list.getChildCount());
		assertFalse(((SwipeRefreshLayout) coupons.findViewById(R.id.id_swipe_ly)).isRefreshing());
	}

	@Test
	public void banksChosenByLongPressAndTapsAreSaved() {
		loggedIn(PHONE);
		BankActivity bank = openFromCenter(R.id.ly_bank, BankActivity.class);
		GridView grid = bank.findViewById(R.id.gv_bank);
		assertEquals(6, grid.getChildCount());
		assertEquals("招商银行", text(grid.getChildAt(0), R.id.tv_bank));
		assertEquals("交通银行", text(grid.getChildAt(5), R.id.tv_bank));
		// The long press on cell 0 starts choosing. Taps on 2 and 1 choose them, and the tap on 0
		// leaves it unchosen, giving "-xx---".
		press(grid, 0, LONG);
		press(grid, 2, TAP);
		press(grid, 1, TAP);
		press(grid, 0, TAP);
		assertEquals("-xx---", checked(grid));
		click(bank.findViewById(R.id.btn_savebank));
		assertEquals("保存成功", toast());
		// Cells 1 and 2 are saved as bank ids 2 and 3, both in the server's conf and in the
		// locally stored UserConf.
		assertEquals("2,3", sorted(server.user(PHONE).getAsJsonObject("conf").get("bids").getAsString()));
		assertEquals("2,3", sorted(FileUtil.getUserConf(context).getBids()));

		// Reopened, the saved banks show chosen; a tap unchooses one and only the rest is saved.
		bank = openFromCenter(R.id.ly_bank, BankActivity.class);
		grid = bank.findViewById(R.id.gv_bank);
		assertEquals("-xx---", checked(grid));
		// Unchoosing cell 1 leaves only id 3 to save.
		press(grid, 1, TAP);
		assertEquals("--x---", checked(grid));
		click(bank.findViewById(R.id.btn_savebank));
		assertEquals("保存成功", toast());
		assertEquals("3", server.user(PHONE).getAsJsonObject("conf").get("bids").getAsString());
	}

	@Test
	public void withdrawalIsCheckedLocallyThenShowsEachServerCode() {
		loggedIn(PHONE);
		MyMoneyActivity money = start(MyMoneyActivity.class);
		View dialog = dialogRoot();
		// Code -1 (bad card number) is unreachable: the screens check the same 16-19 digit rule first.
		assertEquals("卡号格式不正确", submit(dialog, DIALOG, "6222 0212 3456", "张三", "10"));
		// Each line breaks one field. A blank name gets a different message than an empty one, and
		// 200.01 is just above the 200 balance.
		assertEquals("请输入姓名", submit(dialog, DIALOG, CARD, "", "10"));
		assertEquals("提现金额不能为空", submit(dialog, DIALOG, CARD, "张三", ""));
		assertEquals("用户姓名不能为空", submit(dialog, DIALOG, CARD, " ", "10"));
		assertEquals("取现金额必须大于0", submit(dialog, DIALOG, CARD, "张三", "0"));
		assertEquals("取现金额大于钱包金额", submit(dialog, DIALOG, CARD, "张三", "200.01"));

		click(money.findViewById(R.id.btn_tixian));
		WithdrawCashActivity screen = start(WithdrawCashActivity.class, shadowOf(money).getNextStartedActivity());
		View form = root(screen);
		// The screen reports a blank card and a 21-digit card with their own messages, unlike the
		// dialog.
		assertEquals("请输入卡号", submit(form, SCREEN, " ", "张三", "10"));
		assertEquals("请输入正确卡号", submit(form, SCREEN, "622202123456789012345", "张三", "10"));
		assertEquals("请输入姓名", submit(form, SCREEN, CARD, "", "10"));
		assertEquals("请输入提现金额", submit(form, SCREEN, CARD, "张三", ""));
		assertEquals("用户姓名不能为空", submit(form, SCREEN, CARD, " ", "10"));
		assertEquals("提现金额必须大于0", submit(form, SCREEN, CARD, "张三", "0"));
		assertEquals("取现金额大于钱包金额", submit(form, SCREEN, CARD, "张三", "200.01"));
		// No submission passed: the screen stays open and the balance is still 200.
		assertFalse(screen.isFinishing());
		assertEquals(200, balance(), 0);
	}

	@Test
	public void cardNumberTypedDigitByDigitIsGroupedInFoursAndAccepted() {
		loggedIn(PHONE);
		start(MyMoneyActivity.class);
		View dialog = dialogRoot();
		EditText card = dialog.findViewById(R.id.edt_card_num);
		// Each appended digit is regrouped in fours, and the cursor ends after the last digit.
		for (char digit : "1234567890123456".toCharArray()) card.append(String.valueOf(digit));
		assertEquals("1234 5678 9012 3456", card.getText().toString());
		assertEquals(card.length(), card.getSelectionEnd());
		assertTrue(CheckUtils.isCardNum(card.getText().toString()));
		// null keeps the grouped card number; withdrawing 1 leaves 199.
		assertEquals("提交成功", submit(dialog, DIALOG, null, "张三", "1"));
		assertEquals(199, balance(), 0);
	}
}
