/*
 * Runs the login screen: a three-character area code, an 11-digit phone number shown as
 * xxx-xxxx-xxxx, and a six-character verification code. Text watchers on the three fields move
 * focus to the next incomplete field and hide the keyboard once all are filled. The login button
 * checks the input, posts phone and code, and on success saves the returned user info, sets
 * RESULT_OK and finishes. The get-code button checks the phone and starts a 60-second countdown
 * before requesting a code. A global layout listener, removed in onDestroy, watches the keyboard
 * to shift the layout and reset the fields' focus and backgrounds.
 */
package com.tormelix.activity;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class LoginActivity extends BaseActivity implements
		View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {

	EditText edt_phone;
	EditText edt_checkcode;
	EditText edt_areacode;
	Button btn_getCode;
	Button btn_Login;
	TextView txv_ToRegist;
	ImageView img_back;
	/**
	 * Scratch values that the watchers and click handlers rewrite from the fields on each use;
	 * phoneNum always holds the phone text with its dashes removed.
	 */
	String countryCode;
	String phoneNum;
	String checkCode;
	// 软键盘弹出和隐藏的监听所用的成员变量
	RelativeLayout mRelativeLayout;
	private boolean isShowKeyboard;// 记录软键盘的显示状态
	private int statusBarHeight;// 记录状态栏的高度
	private int keyboardHeight;// 记录键盘的高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setRootView() {
		setContentView(R.layout.activity_login);
		img_back = (ImageView) findViewById(R.id.img_back_login);
		btn_getCode = (Button) findViewById(R.id.btn_get_message);
		txv_ToRegist= (TextView) findViewById(R.id.btn_register);
		btn_Login= (Button) findViewById(R.id.btn_login);
		edt_areacode = (EditText) findViewById(R.id.et_countrycode);
		edt_areacode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// When the area code reaches three characters, focus jumps to the phone field if
				// the number is not yet valid; otherwise every field is done and the keyboard is
				// hidden.
				phoneNum = edt_phone.getText().toString().replaceAll("-", "");
				if (s.length() == 3 && (phoneNum == null||!CheckUtils.isMobile(phoneNum))) {
					edt_phone.requestFocus();
				}else if (s.length()==3&&phoneNum!=null&&CheckUtils.isMobile(phoneNum)) {
					showKeyboard(LoginActivity.this, edt_areacode, false);
					edt_areacode.clearFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		edt_phone = (EditText) findViewById(R.id.edt_phone_login);
		edt_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s!=null&&s.length()!=0)
				{
					// 将手机号格式化为 xxx-xxxx-xxxx
					final StringBuilder contents = new StringBuilder();  
		            // Dashes are dropped except a character sitting at index 3 or 8, so the user's
		            // own separators survive; a dash is inserted whenever the rebuilt text reaches
		            // length 4 or 9 without one. Pasting 13812345678 gives 138-1, then 138-1234-5,
		            // and finally 138-1234-5678 (13 characters).
		            for (int i=0;i<s.length();i++) {  
		                if (i == 3 || i == 8 || s.charAt(i) != '-') {  
		                    contents.append(s.charAt(i));
		                    if(contents.length() == 4 || contents.length() == 9){  
		                        char c = contents.charAt(contents.length() -1);  
		                        if(c=='-'){  
		                        	
		                        }else{  
		                            contents.insert(contents.length() -1, '-');  
		                        }                      
		                    }  
		                }
		            } 
		            // setText re-enters this watcher, and the loop stops only because formatted
		            // text rebuilds to itself: 138-1 keeps its dash at index 3, so the second pass
		            // finds no difference and does not call setText again.
		            if(!contents.toString().equals(s.toString())){  
		                // Cursor goes after the edited char. It moves one further when typing
		                // lands on a dash, and one back on a delete. A dash dropped at the end leaves the
		                // cursor at the end.
		                int index = start + 1;
		                // Typing 1 after 138 gives start 3, before 0 and contents 138-1; index
		                // starts at 4, the dash at index 3 raises it to 5, and the cursor lands
		                // after the new digit.
		                if(start<contents.length()&&contents.charAt(start)=='-'){
		                	if(before==0){
		                		index++;
		                	}else{
		                		index--;
		                	}
		                }else{
		                	if(before==1){
		                		index--;
		                	}
		                }
		                edt_phone.setText(contents.toString());  
		                // Clamped because the cursor arithmetic can pass the end when a dash is
		                // dropped there.
		                edt_phone.setSelection(Math.min(index, contents.length()));  
		            } 
					checkCode=edt_checkcode.getText().toString();
					// Length 13 is a complete formatted number; focus moves to the code field
					// unless the code already has six characters, in which case the keyboard is
					// hidden.
					if (s.length()==13&&(checkCode==null||checkCode.length()!=6)) {
						edt_checkcode.requestFocus();
					}else if (s.length()==13&&checkCode!=null&&checkCode.length()==6) {
						showKeyboard(LoginActivity.this, edt_phone, false);
						edt_phone.clearFocus();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		edt_checkcode = (EditText) findViewById(R.id.edt_code);
		edt_checkcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				countryCode=edt_areacode.getText().toString();
				phoneNum = edt_phone.getText().toString().replaceAll("-", "");
				// With six code characters, the keyboard closes only if the area code has three
				// characters and the phone has 11 digits; otherwise focus returns to the first
				// incomplete field, area code before phone.
				if (s.length()==6&&countryCode!=null&&countryCode.length()==3&&phoneNum!=null&&phoneNum.length()==11) {
					showKeyboard(LoginActivity.this, edt_checkcode, false);
					edt_checkcode.clearFocus();
				}else if (s.length()==6&&(countryCode==null||countryCode.length()!=3)) {
					edt_areacode.requestFocus();
				}else if (s.length()==6&&(phoneNum==null||phoneNum.length()!=11)) {
					edt_phone.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// All three fields share onFocusChange below, which highlights the focused field and dims
		// the others.
		edt_areacode.setOnFocusChangeListener(this);
		edt_checkcode.setOnFocusChangeListener(this);
		edt_phone.setOnFocusChangeListener(this);

		mRelativeLayout = (RelativeLayout) findViewById(R.id.loginlayout);
		// statusBarHeight is the threshold onGlobalLayout uses to tell an open keyboard from a
		// closed one.
		statusBarHeight = getStatusBarHeight(getApplicationContext());
		mRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		img_back.setOnClickListener(this);
		btn_getCode.setOnClickListener(this);
		btn_Login.setOnClickListener(this);
		txv_ToRegist.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics calls, paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.img_back_login:
			finish();
			break;
		case R.id.btn_login:
			// While showToast is set, both buttons ignore clicks and only log.
			if (showToast) {
				Log.e("showToast", "此值没有置为false");
				break;
			}else{
			myTimerOfToast();
			// This local checkCode shadows the field. Checks run in order: empty phone, phone
			// rejected by CheckUtils.isMobile, empty code, code length not 6; the first failure
			// sets showToast, shows its message and stops.
			final String checkCode = edt_checkcode.getText().toString();
			phoneNum = edt_phone.getText().toString().replaceAll("-", "");
			// 判断手机号、验证码是否存在并符合规定长度
			if (phoneNum == null || phoneNum.equals("")) {
				showToast = true;
				ToastView.showToast(this, "请输入手机号", 0,
						R.drawable.toast_corner, 500);
				break;
			}  else if (!CheckUtils.isMobile(phoneNum)) {
				showToast = true;
				ToastView.showToast(this, "请输入正确的手机号", 0,
						R.drawable.toast_corner, 500);
				break;
			} else if (checkCode.equals("") || checkCode == null) {
				showToast = true;
				ToastView.showToast(this, "请输入验证码", 0,
						R.drawable.toast_corner, 500);
				break;
			} else if (checkCode.length() != 6) {
				showToast = true;
				ToastView.showToast(this, "请输入正确的验证码", 0,
						R.drawable.toast_corner, 500);
				break;
			} else {//填写无误，generate parameters and send request
				HttpParams params = new HttpParams();
				params.put("phone", phoneNum);
				params.put("code", edt_checkcode.getText().toString());
				// The progress dialog is shown in onPreStart and dismissed in onFinish, bracketing
				// the request.
				httpUtil.post(URL_Utils.LOGIN_URL, params, new HttpCallBack() {

					@Override
					public void onPreStart() {
						super.onPreStart();
						progDlg.show();
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						// Response code 1 means success, -1 wrong verification code, -3 unknown
						// user; any other code shows a generic login failure.
						JsonResult json = gson.fromJson(t, JsonResult.class);
						if (json.getCode() == 1) {// 登录成功
							FileUtil.saveUserInfo(LoginActivity.this,
									(Userinfo) URL_Utils.Json2Obj(gson, json, Userinfo.class));
							Log.d("22222", json.toString());
							// Sets RESULT_OK for the caller before finishing; the success toast is
							// shown from the finishing activity.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setResult(RESULT_OK, new Intent());
									LoginActivity.this.finish();
									ToastView.showToast(LoginActivity.this,
											"登录成功", 0,
											R.drawable.regist_toast_corner, 500);
								}
							});

						} else if (json.getCode() == -1) {
							showToast = true;
							ToastView.showToast(LoginActivity.this, "验证码错误", 0,
									R.drawable.toast_corner, 500);
						} else if (json.getCode() == -3) {
							showToast = true;
							ToastView.showToast(LoginActivity.this, "用户不存在", 0,
									R.drawable.toast_corner, 500);
						} else {
							showToast = true;
							ToastView.showToast(LoginActivity.this, "登录失败", 0,
									R.drawable.toast_corner, 500);
						}
					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
						// Only errorNo -1 gets the network-error message; other failures just end
						// with the dialog dismissed.
						if (errorNo == -1) {
							showToast = true;
							ToastView.showToast(LoginActivity.this,
									"网络异常，请检查您的网络连接！", 0,
									R.drawable.toast_corner, 500);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progDlg.dismiss();
					}
				});
			}
			}
			break;
		case R.id.btn_get_message:
			if (showToast) {
				Log.e("showToast", "此值没有置为false");
				break;
			}else{
			myTimerOfToast();
			 // The countdown on the get-code button is started before the request is issued and
			 // whatever its outcome.
			 phoneNum = edt_phone.getText().toString().replaceAll("-", "");
			if (phoneNum==null||phoneNum.equals("")) {
				showToast = true;
				ToastView.showToast(this, "请输入手机号", 0,
						R.drawable.toast_corner, 500);
				break;
			}else if (!CheckUtils.isMobile(phoneNum)) {
				showToast = true;
				ToastView.showToast(this, "请输入正确的手机号", 0,
						R.drawable.toast_corner, 500);
				break;
			}else {
				//开启定时器
				getCheckCodeOfTimer(btn_getCode,60000L);
				//发送手机验证码的请求
				HttpParams mParams=new HttpParams();
				mParams.put("phone", phoneNum);
				 networkRequestOfHttp(this, URL_Utils.PHONENUM_EXIST_URL,
						URL_Utils.GetCode_URL, mParams,null, R.drawable.toast_corner);
			}
			}
			break;
		case R.id.btn_register:
			// Opens registration and finishes this screen, so returning from registration skips
			// login.
			gotoAct(LoginActivity.this,RegisterActivity.class);
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * 子页面返回成功结果时，同样返回成功结果并结束此页面
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from request code 1 is passed on to this activity's caller, and this screen
		// closes too.
		if (resultCode == RESULT_OK && requestCode == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setResult(RESULT_OK, new Intent());
					LoginActivity.this.finish();
				}
			});
		}
	}

	/**
	 * 当EdittText得到焦点后，改变各输入框的背景以显示选中状态
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// The cast holds because only the three EditTexts are registered; only gaining focus is
		// handled, and backgrounds are reset in onTouchEvent and onGlobalLayout.
		EditText mEditText = (EditText) view;
		switch (mEditText.getId()) {
		case R.id.et_countrycode:
			if (hasFocus) {
				edt_areacode
						.setBackgroundResource(R.drawable.areacod_tf_highlight_bg2);
				edt_phone
						.setBackgroundResource(R.drawable.phone_mid_bg1);
				edt_checkcode
						.setBackgroundResource(R.drawable.verify_tf_default_bg);
			}
			break;
		case R.id.edt_phone_login:
			if (hasFocus) {
				edt_areacode
						.setBackgroundResource(R.drawable.areacod_tf_mid_bg2);
				edt_phone
						.setBackgroundResource(R.drawable.phone_highlight_bg1);
				edt_checkcode
						.setBackgroundResource(R.drawable.verify_tf_default_bg);
			}
			break;
		case R.id.edt_code:
			if (hasFocus) {
				edt_areacode
						.setBackgroundResource(R.drawable.areacod_tf_default_bg1);
				edt_phone
						.setBackgroundResource(R.drawable.phone_default_bg1);
				edt_checkcode
						.setBackgroundResource(R.drawable.verify_tf_highlight_bg);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 监听输入框外部的事件，当触发时，软键盘收起，焦点消失，恢复默认背景
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the activity clears all focus and restores default backgrounds; if
		// a view is still focused, the result of hiding the keyboard is returned instead of the
		// default handling.
		edt_areacode.clearFocus();
		edt_phone.clearFocus();
		edt_checkcode.clearFocus();
		edt_checkcode
				.setBackgroundResource(R.drawable.verify_tf_default_bg);
		edt_phone
				.setBackgroundResource(R.drawable.phone_default_bg1);
		edt_areacode
				.setBackgroundResource(R.drawable.areacod_tf_default_bg1);
		if (getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			return mInputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 软键盘弹出隐藏的监听,完成布局调整和键盘隐藏
	 */
	@Override
	public void onGlobalLayout() {
		// 获取最外层布局的可见区域
		Rect mRect = new Rect();
		mRelativeLayout.getWindowVisibleDisplayFrame(mRect);
		// 获取根视图的高度
		int screenHeight = mRelativeLayout.getRootView().getHeight();
		// Root height minus visible frame height: with a 1920 root and a 75 status bar, a visible
		// frame of 75 to 1920 gives 75 (keyboard closed), and a frame of 75 to 1100 gives 895
		// (open, so keyboardHeight is set once to 820).
		int heightDiff = screenHeight - (mRect.bottom - mRect.top);
		if (keyboardHeight == 0 && heightDiff > statusBarHeight) {
			keyboardHeight = heightDiff - statusBarHeight;
		}
		// isShowKeyboard records the last seen state, so the shift-up and reset animations run
		// once per open or close rather than on every layout pass.
		if (isShowKeyboard) {
			if (heightDiff <= statusBarHeight) {// 说明此时软键盘已经隐藏
				isShowKeyboard = false;
				// 焦点都消失
				edt_phone.clearFocus();
				edt_areacode.clearFocus();
				edt_checkcode.clearFocus();
				// 背景恢复默认
				edt_areacode
						.setBackgroundResource(R.drawable.areacod_tf_default_bg1);
				edt_checkcode
						.setBackgroundResource(R.drawable.verify_tf_default_bg);
				edt_phone
						.setBackgroundResource(R.drawable.phone_default_bg1);
				// 布局恢复默认
				translateAnimationToUpReset(this, mRelativeLayout);
			}
		} else {
			if (heightDiff > statusBarHeight) {// 说明此时软键盘弹出
				isShowKeyboard = true;
				// 调整布局
				translateAnimationToUp(this, mRelativeLayout);
			}
		}
	}

	/**
	 * 当此Activity结束时移除监听事件
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeOnGlobalLayoutListener exists only from API 16 on, so older devices use the
		// deprecated removeGlobalOnLayoutListener.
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
		// Hides the soft keyboard whenever the screen stops, including when it finishes after
		// login.
		hideSoftInputMethod();
	}
	
}
