/*
 * Phone registration screen that gathers a country code, a phone number and an SMS verification
 * code, then posts the phone and code to URL_Utils.REGISTER_URL. Three TextWatchers share the
 * phoneNum, checkCode and countryCode fields: the phone field is reformatted as 3-4-4 with dashes,
 * and focus jumps to whichever field is still incomplete as each one fills up. A ViewTreeObserver
 * layout listener compares the visible window frame with the root height to detect the soft
 * keyboard and slide mRelativeLayout up or back down. setRootView registers that listener and
 * onDestroy removes it, while onClick validates the inputs in a fixed order before any network
 * call.
 */
package com.tormelix.activity;

import android.content.Intent;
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
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.Userinfo;
import com.tormelix.R;
import com.tormelix.utils.CheckUtils;
import com.tormelix.utils.FileUtil;
import com.tormelix.views.ToastView;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 手机注册界面
 */
public class Register2Activity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

	ImageView img_back;
	TextView txv_ToLogin;
	Button btn_getCode;
	Button btn_RegisterTwo;
	EditText edt_phone;
	EditText edt_checkcode;

	EditText edt_countrycode; // 国家代码编辑框
	RelativeLayout mRelativeLayout;
	/**
	 * Raw text of the verification code field, re-read by the phone watcher and by the register
	 * click.
	 */
	String checkCode;
	/**
	 * Phone number with every "-" stripped, so a fully formatted "138-1234-5678" becomes the 11
	 * digits passed to CheckUtils.isMobile and sent to the server.
	 */
	String phoneNum;
	String countryCode; // 编辑框中国家代码的值

	/**
	 * Starts true, so the form can be submitted without touching check_img, and each tap on
	 * check_img flips it.
	 */
	boolean agree = true; // 是否同意服务协议
	ImageView img_Check; // 是否同意协议Image
	TextView txv_ToRules; // 用户服务协议
	/**
	 * Keyboard state from the last layout pass; it keeps the slide animation from repeating on
	 * every layout callback while the keyboard stays up.
	 */
	private boolean isShowKeyboard; // 键盘的弹出收回
	/**
	 * Set once, on the first layout pass where the keyboard is detected, to the height difference
	 * minus the status bar.
	 */
	private int keyboardHeight;
	/**
	 * Threshold for keyboard detection: a height gap no larger than the status bar counts as no
	 * keyboard.
	 */
	private int statusBarHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_register2);
		img_back = (ImageView) findViewById(R.id.img_back_register2);
		txv_ToLogin = (TextView) findViewById(R.id.btn_register);
		btn_getCode = (Button) findViewById(R.id.btn_get_message);
		img_Check = (ImageView) findViewById(R.id.check_img);
		txv_ToRules = (TextView) findViewById(R.id.tv_agree);
		btn_RegisterTwo = (Button) findViewById(R.id.btn_register2);
		edt_phone = (EditText) findViewById(R.id.edt_phone_regist2);
		edt_countrycode = (EditText) findViewById(R.id.edt_countrycode);
		// 给国家编辑框添加监听事件
		edt_countrycode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 获取手机号码输入框的值
				phoneNum = edt_phone.getText().toString().replaceAll("-", "");

				// 当文本输入完毕并且“+86”不为空并且“+86”长度要为3时，如果手机号码输入框为空或手机号码不合法时，手机编辑框获取焦点
				if (s.length() == 3 && (phoneNum == null || !CheckUtils.isMobile(phoneNum))) {
					edt_phone.requestFocus();
				} else if (s.length() == 3 && phoneNum != null && CheckUtils.isMobile(phoneNum)) {
					// 当手机号码输入框不为空并且合法时，国家代码编辑框失去焦点
					showKeyboard(Register2Activity.this, edt_countrycode, false);
					edt_countrycode.clearFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The prefilled number is set before the formatting watcher is attached, so this text is
		// not reformatted by it.
		edt_phone.setText(getIntent().getStringExtra("phone"));
		// 手机号按 3-4-4 的格式插入“-”
		edt_phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
				// Clearing the field to empty skips formatting, which also keeps sb.charAt(start)
				// below from running on an empty builder.
				if (s == null || s.length() == 0) {
					return;
				}
				// 用于存放重新格式化后的字符串
				StringBuilder sb = new StringBuilder();
				// Dashes are kept only at indexes 3 and 8, the two 3-4-4 separator slots; a dash
				// anywhere else is dropped and the digits are rebuilt.
				for (int i = 0; i < s.length(); i++) {
					//当原字符串包含“-”时，移除“-”再添加到sb中
					if (i != 3 && i != 8 && s.charAt(i) == '-') {
						continue;
					} else {
						sb.append(s.charAt(i));
						// 如果字符串长度为4或者9，则在字符串的最后一位之前插入“-”
						if ((sb.length() == 4 || sb.length() == 9) && sb.charAt(sb.length() - 1) != '-') {
							sb.insert(sb.length() - 1, '-');
						}

					}
				}

				// 如果格式化后的字符串不等于编辑框原来的字符串，就重新设置编辑框的文本和光标位置
				if (!sb.toString().equals(s.toString())) {
					// 光标的新位置
					int index = start + 1;
					// 当sb的第[start]位为"-"时，根据是添加还是删除字符调整光标位置
					if (sb.charAt(start) == '-') {
						// Cursor example: typing the fourth digit gives s="1381", start=3,
						// before=0, and sb="138-1". Because sb has a dash at index 3, index
						// becomes 3+1+1=5, which puts the cursor after the new digit.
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
					// setText fires this watcher again, but on that pass the text already equals
					// sb, so no further setText happens.
					edt_phone.setText(sb.toString());
					edt_phone.setSelection(index);
				}

				// Length 13 means 11 digits plus two dashes, a complete number. Focus then moves
				// to the code field unless it already holds 6 characters, in which case the
				// keyboard is hidden.
				checkCode = edt_checkcode.getText().toString();
				// 当手机号码输入完毕时，如果验证码不合法，手机验证码编辑框设置焦点
				if (s.length() == 13 && (checkCode == null || checkCode.length() != 6)) {
					edt_checkcode.requestFocus();
				} else if (s.length() == 13 && checkCode != null && checkCode.length() == 6) {
					showKeyboard(Register2Activity.this, edt_phone, false);
					edt_phone.clearFocus();
				}

			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			public void afterTextChanged(Editable s) {
	
			}

		});
		edt_checkcode = (EditText) findViewById(R.id.edt_code);
		// 给验证码编辑框添加监听事件
		edt_checkcode.addTextChangedListener(new TextWatcher() {
			// Once 6 characters are typed, the keyboard is hidden only if the country code has 3
			// characters and the phone has 11 digits. Otherwise focus goes to the country code
			// first, then to the phone.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// 获取国家代码编辑框的值
				countryCode = edt_countrycode.getText().toString();
				// 获取手机号码输入框的值
				phoneNum = edt_phone.getText().toString().replaceAll("-", "");
				// 当验证码输入完毕时，如果国家代码和手机号码合法时，验证码框失去焦点
				if (s.length() == 6 && (countryCode != null && countryCode.length() == 3) && (phoneNum != null && phoneNum.length() == 11)) {
					showKeyboard(Register2Activity.this, edt_checkcode, false);
					edt_checkcode.clearFocus();
				} else if (s.length() == 6 && (countryCode == null || countryCode.length() != 3)) {
					edt_countrycode.requestFocus();
				} else if (s.length() == 6 && (phoneNum == null || phoneNum.length() != 11)) {
					edt_phone.requestFocus();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 开始倒计时
		getCheckCodeOfTimer(btn_getCode, 60000);
		// statusBarHeight must be set before the layout listener is registered, because
		// onGlobalLayout compares against it.
		mRelativeLayout = (RelativeLayout) findViewById(R.id.regist2layout);
		statusBarHeight = getStatusBarHeight(getApplicationContext());
		// Removed again in onDestroy so the observer no longer holds this activity.
		mRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		img_back.setOnClickListener(this);
		txv_ToLogin.setOnClickListener(this);
		btn_RegisterTwo.setOnClickListener(this);
		btn_getCode.setOnClickListener(this);
		img_Check.setOnClickListener(this);
		txv_ToRules.setOnClickListener(this);
	}

	/**
	 * 友盟页面统计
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
		// Hides the soft keyboard whenever the screen leaves the foreground.
		showKeyboard(this, edt_countrycode, false);
	}

	/**
	 * 页面点击事件
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		HttpParams params;
		switch (v.getId()) {
		case R.id.img_back_register2:
			finish();
			break;
		case R.id.btn_register:
			// “已有账号”点击事件，跳转到登录页面
			gotoAct(this, LoginActivity.class);
			finish();
			break;
		case R.id.btn_register2:
			// While the inherited showToast flag is true, the click only logs. Each validation
			// failure below sets it to true.
			if (showToast) {
				Log.e("showToast", "此值没有置为false");
				break;
			} else {
				myTimerOfToast();
			}

			// Checks run in this order: empty phone, invalid phone, empty code, code length other
			// than 6, and agreement not checked. Only the first failing check shows a toast.
			checkCode = edt_checkcode.getText().toString();
			phoneNum = edt_phone.getText().toString().replaceAll("-", "");
			if (phoneNum == null || phoneNum.isEmpty()) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请输入手机号", 0, R.drawable.regist_toast_corner, 500);
				break;
			} else if (!CheckUtils.isMobile(phoneNum)) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请输入正确的手机号", 0, R.drawable.regist_toast_corner, 500);
				break;
			} else if (checkCode.equals("") || checkCode == null) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请输入验证码", 0, R.drawable.regist_toast_corner, 500);
				break;
			} else if (checkCode.length() != 6) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请输入正确的验证码", 0, R.drawable.regist_toast_corner, 500);
				break;
			} else if (!agree) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请同意阅读并同意用户服务协议", 0, R.drawable.regist_toast_corner, 500);
				break;
			}
			params = new HttpParams();
			// The phone is sent as bare digits, the same form that was validated.
			params.put("phone", edt_phone.getText().toString().replaceAll("-", ""));
			params.put("code", edt_checkcode.getText().toString());
			httpUtil.post(URL_Utils.REGISTER_URL, params, new HttpCallBack() {

				@Override
				public void onPreStart() {
					super.onPreStart();
				// Paired with dismiss in onFinish so the progress dialog closes after both success
				// and failure.
				progDlg.show();
				}

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					JsonResult json = gson.fromJson(t, JsonResult.class);
					// Code 1 means success: the user info is saved and the screen closes. Any
					// other code shows the server's msg instead.
					if (json.getCode() == 1) {
						FileUtil.saveUserInfo(Register2Activity.this, (Userinfo) URL_Utils.Json2Obj(gson, json, Userinfo.class));
						ToastView.showToast(Register2Activity.this, "注册成功", 0, R.drawable.regist_toast_corner, 500);
						finish();
					} else {
						ToastView.showToast(Register2Activity.this, json.getMsg(), 0, R.drawable.regist_toast_corner, 500);
					}
					Log.d("22222", json.toString());
				}

				@Override
				public void onFailure(int errorNo, String strMsg) {
					super.onFailure(errorNo, strMsg);
					// Only errorNo -1 gets a network-error toast. Other failures show nothing to
					// the user.
					if (errorNo == -1) {
						showToast = true;
						ToastView.showToast(Register2Activity.this, "网络异常，请检查您的网络连接！", 0, R.drawable.regist_toast_corner, 500);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
				progDlg.dismiss();
				}

			});
			break;
		case R.id.btn_get_message:
			// Same showToast guard as the register button. The countdown restarts only after the
			// phone passes both checks.
			if (showToast) {
				Log.e("showToast", "此值没有置为false");
				break;
			} else {
				myTimerOfToast();
			}
			// 获取手机号码
			phoneNum = edt_phone.getText().toString().replaceAll("-", "");
			if (phoneNum == null || phoneNum.isEmpty()) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请输入手机号", 0, R.drawable.regist_toast_corner, 500);
				break;
			}
			// 校验手机号
			if (!CheckUtils.isMobile(phoneNum)) {
				showToast = true;
				ToastView.showToast(Register2Activity.this, "请输入正确的手机号", 0, R.drawable.regist_toast_corner, 500);
				break;
			}
			// 倒计时获取验证码
			getCheckCodeOfTimer(btn_getCode, 60000);
			// 网络请求获取验证码
			HttpParams params1 = new HttpParams();
			params1.put("phone", phoneNum);
			// Here the fifth argument is null, while RegisterActivity passes the formatted phone
			// text.
			networkRequestOfHttp(Register2Activity.this, URL_Utils.PHONENUM_EXIST_URL, URL_Utils.GetCode_URL, params1, null, R.drawable.regist_toast_corner);
			break;

		case R.id.check_img:
			// 已同意时取消打勾，否则设置为打勾状态
			if (agree) {
				((ImageView) findViewById(R.id.check_img)).setImageResource(android.R.color.transparent);
				// Turning agreement off only changes the image to transparent, and the register
				// click then blocks on !agree.
				agree = false;
			} else {
				((ImageView) findViewById(R.id.check_img)).setImageResource(R.drawable.chack);
				agree = true;
			}
			break;
		case R.id.tv_agree:
			// The agreement link opens WebActivity, passing only a title extra.
			Intent intent = new Intent(Register2Activity.this, WebActivity.class);
			intent.putExtra("title", "免责条款");
			Register2Activity.this.startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 点击空白处使软键盘失去焦点
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// A touch outside the fields removes focus from all three. If focus remains anywhere, the
		// result of hiding the keyboard is returned instead of super's.
		edt_checkcode.clearFocus();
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

	/**
	 * 当键盘弹出时，窗口上移，软键盘收回后，页面下移到原来位置
	 */
	@Override
	public void onGlobalLayout() {
		// Keyboard detection: the visible frame shrinks when the keyboard is up.
		Rect mRect = new Rect();
		mRelativeLayout.getWindowVisibleDisplayFrame(mRect);
		int screenHeight = mRelativeLayout.getRootView().getHeight();
		// Example: root height 1920 and a visible frame 75..1100 give 1920-1025=895. That is above
		// a 75 status bar, so the keyboard counts as shown.
		int heightDiff = screenHeight - (mRect.bottom - mRect.top);

		if (keyboardHeight == 0 && heightDiff > statusBarHeight) {
			keyboardHeight = heightDiff - statusBarHeight;
		}

		// Only a change of state triggers an animation; repeated layouts in the same state do
		// nothing.
		if (isShowKeyboard) {
			// 隐藏键盘的操作
			if (heightDiff <= statusBarHeight) {
				// On hide, all three fields lose focus before the layout slides back.
				isShowKeyboard = false;
				edt_phone.clearFocus();
				edt_countrycode.clearFocus();
				edt_checkcode.clearFocus();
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
			mRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			mRelativeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A second keyboard hide at onStop, on top of the one in onPause.
		hideSoftInputMethod();
	}

}
