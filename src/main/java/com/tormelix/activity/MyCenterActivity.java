/*
 * Shows the user's personal center and routes each entry on it to another screen. A stored token
 * counts as being logged in, and refresh switches the header between the user's avatar and name
 * and a panel with login and register buttons. onClick sends logged-in users to the chosen screen
 * and everyone else to LoginActivity. The settings screen is opened for a result, so a successful
 * return redraws the header. Page sessions are reported to the Umeng analytics agent.
 */
package com.tormelix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.Userinfo;
import com.tormelix.R;
import com.tormelix.utils.FileUtil;

import org.kymjs.kjframe.KJBitmap;
import org.kymjs.kjframe.utils.KJLoger;
import org.kymjs.kjframe.widget.RoundImageView;

public class MyCenterActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * View references are looked up once in onCreate; refresh and onClick rely on them being set
	 * before onStart runs.
	 */
	RelativeLayout ly_bank;
	ImageView img_back_mycanter;
	RelativeLayout ly_fav_shop;
	RelativeLayout ly_fav_huodong;
	RelativeLayout ly_mypeg;
	RelativeLayout ly_mycard;
	ImageView tv_more;
	TextView tv_myfrag_nickname;
	RoundImageView rdimg_userlogo;
	LinearLayout ly_myfrag_unlogin;
	Button btn_myfrag_login;
	Button btn_myfrag_register;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_my);
		ly_bank = (RelativeLayout) findViewById(R.id.ly_bank);
		ly_bank.setOnClickListener(this);
		img_back_mycanter = (ImageView) findViewById(R.id.img_back_mycanter);
		img_back_mycanter.setOnClickListener(this);
		ly_fav_shop = (RelativeLayout) findViewById(R.id.ly_fav_shop);
		ly_fav_shop.setOnClickListener(this);
		ly_fav_huodong = (RelativeLayout) findViewById(R.id.ly_fav_huodong);
		ly_fav_huodong.setOnClickListener(this);
		ly_mypeg = (RelativeLayout) findViewById(R.id.ly_mypeg);
		ly_mypeg.setOnClickListener(this);
		ly_mycard = (RelativeLayout) findViewById(R.id.ly_mycard);
		ly_mycard.setOnClickListener(this);
		tv_more = (ImageView) findViewById(R.id.tv_more);
		tv_myfrag_nickname = (TextView) findViewById(R.id.tv_myfrag_nickname);
		tv_more.setOnClickListener(this);
		rdimg_userlogo = (RoundImageView) findViewById(R.id.rdimg_userlogo);
		// Local placeholder avatar with a light-blue border of thickness 10; refresh replaces the
		// picture with the server image only while a token is stored.
		rdimg_userlogo.setImageResource(R.drawable.user_logo);
		rdimg_userlogo.setBorderInsideColor(getResources().getColor(
				R.color.app_blue_light));
		rdimg_userlogo.setBorderThickness(10);
		ly_myfrag_unlogin = (LinearLayout) findViewById(R.id.ly_myfrag_unlogin);
		btn_myfrag_login = (Button) findViewById(R.id.btn_myfrag_login);
		btn_myfrag_register = (Button) findViewById(R.id.btn_myfrag_register);
		btn_myfrag_register.setOnClickListener(this);
		btn_myfrag_login.setOnClickListener(this);

	}

	@Override
	public void onStart() {
		super.onStart();
		// The header is rebuilt each time the screen becomes visible, so a login finished on
		// another screen shows up on return.
		refresh();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Android calls onStart right after onRestart, so coming back to this screen runs refresh
		// from both callbacks.
		refresh();

	}

	public void refresh() {
		// A non-empty token is the logged-in test used here and by every guarded entry in onClick.
		if (!FileUtil.getToken(MyCenterActivity.this).isEmpty()) {
			rdimg_userlogo.setVisibility(View.VISIBLE);
			ly_myfrag_unlogin.setVisibility(View.GONE);
			KJBitmap bit = new KJBitmap();
			Userinfo user = FileUtil.getUserInfo(MyCenterActivity.this);
			// The avatar URL is the image base plus the stored image path, loaded into the round
			// view by KJBitmap.
			bit.display(rdimg_userlogo, URL_Utils.Img_URL + user.getImg());
			KJLoger.debug(URL_Utils.Img_URL + user.toString());
			// An empty nickname falls back to the phone number, so the header never shows a blank
			// name for a logged-in user.
			tv_myfrag_nickname
					.setText(user.getNickname().equals("") ? user.getPhone()
							: user.getNickname());
		} else {
			rdimg_userlogo.setVisibility(View.GONE);
			ly_myfrag_unlogin.setVisibility(View.VISIBLE);
			tv_myfrag_nickname.setText("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back_mycanter:
			this.finish();
			break;
		case R.id.tv_more:
			if (!FileUtil.getToken(this).isEmpty()) {
				// Request code 1 must match the check in onActivityResult, or returning from
				// settings will not redraw the header.
				startActivityForResult(new Intent(this, SettingActivity.class),
						1);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}

			break;
		case R.id.btn_myfrag_login:
			startActivity(new Intent(this, LoginActivity.class));
			break;
		case R.id.btn_myfrag_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;

		case R.id.ly_mypeg:
			if (!FileUtil.getToken(this).isEmpty()) {
				Intent intent = new Intent(this, MyMoneyActivity.class);
				startActivity(intent);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;

		case R.id.ly_mycard:
			if (!FileUtil.getToken(this).isEmpty()) {
				Intent intent = new Intent(this, MyPornActivity.class);
				startActivity(intent);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;

		case R.id.ly_bank:
			if (!FileUtil.getToken(this).isEmpty()) {
				startActivity(new Intent(this, BankActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}

			break;
		case R.id.ly_fav_shop:
			if (!FileUtil.getToken(this).isEmpty()) {
				Intent intent = new Intent(this, WebActivity.class);
				// The token is appended straight onto the favourites URL, and WebActivity receives
				// the whole address in the "url" extra.
				intent.putExtra("url", URL_Utils.FAV_SHOP_URL
						+ FileUtil.getToken(this));
				startActivity(intent);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}

			break;
		case R.id.ly_fav_huodong:
			if (!FileUtil.getToken(this).isEmpty()) {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("url", URL_Utils.FAV_REWORD_URL
						+ FileUtil.getToken(this));
				startActivity(intent);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the settings request triggers a redraw; a cancelled return leaves
		// the header as it was.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			refresh();
		}

	}

}
