/*
 * Registration entry screen that takes a country code and a phone number and, on the register
 * button, checks the phone and calls networkRequestOfHttp with the existence-check and get-code
 * URLs. Two TextWatchers share phoneNum and countryCode: the phone is reformatted as 3-4-4 with
 * dashes, and focus moves to the country code field or off the form as fields are completed. A
 * global layout listener detects the soft keyboard from the visible window height and slides
 * mRelativeLayout up or back. It is registered in setRootView and removed in onDestroy.
 */
package com.tormelix.activity;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.utils.CheckUtils;
import com.tormelix.views.ToastView;

import org.kymjs.kjframe.http.HttpParams;

/**
 * Description : 注册页面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener {
	// ActionBar
	ImageView img_back;
	// btn_getCode：获取验证码；btn_register：注册；txv_ToLogin已有账号，转到登录
	// edt_phone：手机号，edt_checkcode：验证码
	TextView txv_ToLogin;
	Button btn_getCode;
	Button btn_register;
	EditText edt_phone;
	EditText edt_checkcode;
	EditText edt_countrycode; //国家代码编辑框
	RelativeLayout mRelativeLayout;
	/**
	 * Phone number with dashes removed, refreshed by the country code watcher and by the register
	 * click.
	 */
	String phoneNum;
	String countryCode; //编辑框中国家代码的值
	/**
	 * Tracks the last detected keyboard state so the slide animation runs once per show or hide.
	 */
	private boolean isShowKeyboard; // 键盘的弹出收回
	private int keyboardHeight;
	private int statusBarHeight;
 RelativeLayout mMainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setRootView() {
		// Only the back, login and register views receive click listeners below.
		setContentView(R.layout.activity_register);
		img_back = (ImageView) findViewById(R.id.img_back_register);
		txv_ToLogin = (TextView) findViewById(R.id.btn_login);
		btn_getCode = (Button) findViewById(R.id.btn_get_message);
		btn_register = (Button) findViewById(R.id.btn_register);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_checkcode = (EditText) findViewById(R.id.edt_code);
		edt_countrycode = (EditText) findViewById(R.id.edt_countrycode);
		// 给国家编辑框添加监听事件
		edt_countrycode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//获取手机号码输入框的值
				phoneNum = edt_phone.getText().toString().replaceAll("-", "");
				
				//当文本输入完毕并且“+86”不为空并且“+86”长度要为3时，如果手机号码输入框为空或手机号码不合法时，手机编辑框获取焦点
				if(s.length()==3 && (phoneNum==null || !CheckUtils.isMobile(phoneNum))){
					edt_phone.requestFocus();
				}else if(s.length()==3 && phoneNum!=null && CheckUtils.isMobile(phoneNum)){
				//当手机号码输入框不为空并且合法时，国家代码编辑框失去焦点
					showKeyboard(RegisterActivity.this, edt_countrycode, false);
					edt_countrycode.clearFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 手机号按 3-4-4 的格式插入“-”
		edt_phone.addTextChangedListener(new TextWatcher() {  
			@Override 
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field skips formatting and focus handling.
				if (s == null || s.length() == 0){
					return;
				}
				// 用于存放重新格式化后的字符串
				StringBuilder sb = new StringBuilder(); 
				for (int i = 0; i < s.length(); i++) {
					// Only the separator slots at indexes 3 and 8 may keep a dash. For example,
					// "1381" becomes "138-1" once the builder reaches 4 characters.
					if (i != 3 && i != 8 && s.charAt(i) == '-') {
						continue;
						}else {
							sb.append(s.charAt(i));
							// 如果字符串长度为4或者9，则在字符串的最后一位之前插入“-”
								if ((sb.length() == 4 || sb.length() == 9)
							&& sb.charAt(sb.length() - 1) != '-') {
						sb.insert(sb.length() - 1, '-');
							}
									}
								}
				
				// 如果格式化后的字符串不等于编辑框原来的字符串，就重新设置编辑框的文本和光标位置
				if (!sb.toString().equals(s.toString())) {
					// 光标的新位置
					int index = start + 1;
					// 当sb的第[start]位为"-"时，根据是添加还是删除字符调整光标位置
						if (start < sb.length() && sb.charAt(start) == '-') {
						if (before == 0) {
							index++;
									} else {
							index--;
									}
									} else {
						if (before == 1) {
							index--;
				}
			}
		// Calling setText re-enters this watcher, which then finds the text already formatted and
		// stops.
		edt_phone.setText(sb.toString());
		// The cursor index is clamped to the new length, so a deletion near the end cannot place
		// it past the text.
		edt_phone.setSelection(Math.min(index, sb.length()));
	}
				
				//获取国家代码编辑框的值
				countryCode = edt_countrycode.getText().toString();
				
				//当手机号码输入完毕时，如果国家代码不合法，国家代码编辑框设置焦点
				if(s.length()==13 && (countryCode==null || countryCode.length()!=3)){
					// A 13-character field holds a full 3-4-4 number. Focus moves to the country
					// code if it is not 3 characters, and otherwise the keyboard is hidden.
					edt_countrycode.requestFocus();
				}else if(s.length()==13 && countryCode!=null && countryCode.length()==3){
					showKeyboard(RegisterActivity.this, edt_phone, false);
					edt_phone.clearFocus();
				}
				
			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		// 获取活动布局
		mRelativeLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		// statusBarHeight is read before the listener is attached, because onGlobalLayout compares
		// against it.
		statusBarHeight = getStatusBarHeight(getApplicationContext());
		mRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		// 按钮响应事件
		img_back.setOnClickListener(this);
		txv_ToLogin.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}
	
	/**
	 * 友盟activity调用
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Hides the keyboard whenever the screen pauses.
		showKeyboard(this, edt_phone, false);
	}

	/**	
	 * 事件监听
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.img_back_register:
			finish();
			break;
		case R.id.btn_login:
			// “已有账号”点击事件，跳转到登录页面
			gotoAct(this, LoginActivity.class);
			finish();
			break;
		case R.id.btn_register:
			// While showToast is true the click only logs. A failed phone check sets it back to
			// true.
			if (showToast) {
				Log.e("showToast", "此值没有置为false");
				break;
			} else {
				myTimerOfToast();
			}
			// 获取手机号码
			phoneNum = edt_phone.getText().toString().replaceAll("-", "");
			// Empty input and an invalid number get separate toasts. The request only goes out for
			// a number that passes isMobile.
			if (phoneNum == null || phoneNum.isEmpty()) {
				showToast = true;
				ToastView.showToast(RegisterActivity.this, "请输入手机号", 0, R.drawable.regist_toast_corner, 500);
				break;
			}
			// 校验手机号
			if (!CheckUtils.isMobile(phoneNum)) {
				showToast = true;
				ToastView.showToast(RegisterActivity.this, "请输入正确手机号", 0, R.drawable.regist_toast_corner, 500);
				break;
			}
			// 网络请求获取验证码
			HttpParams mParams = new HttpParams();
			mParams.put("phone", phoneNum);
			// The dash-free number goes in the params, while the fifth argument carries the field
			// text with dashes still in it.
			networkRequestOfHttp(RegisterActivity.this, URL_Utils.PHONENUM_EXIST_URL, URL_Utils.GetCode_URL, mParams, edt_phone.getText().toString(), R.drawable.regist_toast_corner);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 点击空白处软键盘消失
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Tapping outside the fields clears their focus and hides the keyboard when something
		// still holds focus.
		edt_countrycode.clearFocus();
		edt_phone.clearFocus();
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) this
					.getSystemService(INPUT_METHOD_SERVICE);
			return mInputMethodManager.hideSoftInputFromWindow(this
					.getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);

	}
	
	//当键盘弹出时，窗口上移，软键盘收回后，页面下移到原来位置
		@Override
		public void onGlobalLayout() {
			Rect mRect = new Rect();
			mRelativeLayout.getWindowVisibleDisplayFrame(mRect);
			int screenHeight = mRelativeLayout.getRootView().getHeight();
			// The gap between root height and visible frame height approximates the keyboard plus
			// the status bar.
			int heightDiff = screenHeight - (mRect.bottom - mRect.top);

			// keyboardHeight is recorded only on the first detection, and later layouts do not
			// update it.
			if (keyboardHeight == 0 && heightDiff > statusBarHeight) {
				keyboardHeight = heightDiff - statusBarHeight;
			}

			// Animation runs only when the detected state differs from isShowKeyboard.
			if (isShowKeyboard) {
				// 隐藏键盘的操作
				if (heightDiff <= statusBarHeight) {
					isShowKeyboard = false;
					edt_phone.clearFocus();
					edt_countrycode.clearFocus();
					// 键盘收回后，使页面返回到原来的位置
					translateAnimationToUpReset(this, mRelativeLayout);

				}

			} else {
				// 显示键盘的操作
				if (heightDiff > statusBarHeight) {
					isShowKeyboard = true;
					translateAnimationToUp(this, mRelativeLayout);

				}
			}

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Versions below JELLY_BEAN need the older removeGlobalOnLayoutListener name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mRelativeLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			} else {
				mRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}
		}

		@Override
		protected void onStop() {
			super.onStop();
			// Also hides the keyboard on stop, in addition to onPause.
			hideSoftInputMethod();
		}

}
