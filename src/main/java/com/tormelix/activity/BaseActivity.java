/*
 * Base screen whose onCreate builds an HTTP client with a cache time of 1, a progress dialog, a
 * bitmap loader and a Gson parser, which the request helpers below rely on, so onCreate must run
 * before any of them. Static helpers show plain toasts, show or hide the soft keyboard and read
 * the status bar height. Instance helpers start screens, slide a view up and back, run a resend
 * countdown on a button and chain two POST requests that check a phone number and then ask for a
 * verification code. The public static showToast flag is set true before each custom toast and
 * cleared only by the timer in myTimerOfToast.
 */
package com.tormelix.activity;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tormelix.Bean.JsonResult;
import com.tormelix.R;
import com.tormelix.views.AlertDialogView;
import com.tormelix.views.ToastView;

import java.lang.reflect.Field;

import org.kymjs.kjframe.KJActivity;
import org.kymjs.kjframe.KJBitmap;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 基类
 */
public class BaseActivity extends KJActivity {

	public Gson gson;

	/**
	 * Static, so every screen built on this class sees the same flag; it is set true before each
	 * ToastView toast in the request callbacks and set false only when myTimerOfToast finishes.
	 */
	public  static boolean showToast = false;

	public KJHttp httpUtil;
	public ProgressDialog progDlg;
	public KJBitmap kjBitmap;

	public Register2Activity mRegister2Activity;
	public RegisterActivity mRegisterActivity;

	@Override
	public void setRootView() {

	}

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//获取kjHttp实例
		httpUtil = new KJHttp();
		// Created with this activity as its context, so every screen built on this class owns its
		// own dialog, which the request callbacks show and dismiss.
		progDlg = new ProgressDialog(this);
		progDlg.setMessage("正在加载，请稍候...");
		//设置缓存配置
		HttpConfig config = new HttpConfig();
	    config.cacheTime = 1;
	    httpUtil.setConfig(config);

	    //获取KJBitmap实例
	    kjBitmap = new KJBitmap();

		//获取Gson实例
		gson = new Gson();
	}

	public void showToast_Login(Context ctx, String tips)
	{
		Toast.makeText(ctx, tips, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context ctx, String tips)
	{
		Toast.makeText(ctx, tips, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 跳转到某个页面
	 *
	 * @param ctx
	 * @param cls
	 */
	public void gotoAct(Context ctx, Class cls) {
		Intent intent = new Intent(ctx, cls);
		ctx.startActivity(intent);
	}

	/**
	 * 跳转到某个页面
	 *
	 * @param ctx
	 * @param cls
	 */
	public void gotoActResult(Context ctx, Class cls, int requestCode) {
		Intent intent = new Intent(ctx, cls);
		// Unlike gotoAct, this ignores ctx when launching: the result comes back to this
		// activity's onActivityResult under requestCode.
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * 显示或隐藏软键盘
	 * @param context
	 * @param editText
	 * @param show
	 */
	public static void showKeyboard(Context context, View editText, boolean show){
		// A null view makes this a no-op; hiding needs the view's window token, showing needs the
		// view itself.
		if (editText != null){
			InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (show){
				inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
			}else{
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		}

	}

	/**
	 * 触摸时隐藏软键盘
	 * @param event
	 * @return
	 */
	@Override
	   public boolean onTouchEvent(MotionEvent event) {
	       boolean b = false;
	       // When something holds focus, the touch only hides the keyboard and returns whether it
	       // was hidden, so the touch is not passed on to the superclass.
	       if (getCurrentFocus() != null) {
	           InputMethodManager mInputMethodManager = (InputMethodManager) BaseActivity.this
	                   .getSystemService(Context.INPUT_METHOD_SERVICE);
	           b = mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
	                   .getWindowToken(), 0);
	       } else {
	           b = super.onTouchEvent(event);
	       }
	       return b;
	   }


	/**
	 * 获取状态栏高度
	 * @param context
	 * @return
	 */
	public static int getStatusBarHeight(Context context) {

		int statusBarHeight = 0;
		 try {
		 // Reads the internal dimen class by reflection: the status_bar_height field holds a
		 // resource id, which is then turned into a pixel size for this context.
		 Class<?> c = Class.forName("com.android.internal.R$dimen");  
		 Object obj = c.newInstance();
		 Field field = c.getField("status_bar_height");
		 int x = Integer.parseInt(field.get(obj).toString());  

		 statusBarHeight = context.getResources().getDimensionPixelSize(x);  

		 } catch (Exception e1) {  
		 // Any failure, such as the class or field not being found, leaves the height at 0, so
		 // callers get 0 rather than an exception.
		 e1.printStackTrace(); 
		 }

		return statusBarHeight;
	}

	/**
	 * 隐藏软键盘方法
	 */
	public boolean hideSoftInputMethod()
	{
        InputMethodManager mInputMethodManager = (InputMethodManager)BaseActivity.this.getSystemService(this.INPUT_METHOD_SERVICE);
        return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * 显示软键盘方法
	 */
	public void showSoftInputMethod(View view)
	{
        InputMethodManager mInputMethodManager = (InputMethodManager)BaseActivity.this.getSystemService(this.INPUT_METHOD_SERVICE);
        mInputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 实现上移动画
	 *
	 * @param mContext
	 * @param mView
	 */
	public void translateAnimationToUp(Context mContext, View mView)
	{
		ObjectAnimator anim;
		// isAssignableFrom is true when the context's class is LoginActivity or a superclass of
		// it; that case moves 300 pixels up, all others 250.
		if(mContext.getClass().isAssignableFrom(LoginActivity.class)){
			anim= ObjectAnimator.ofFloat(mView,
					"translationY",-300);
		}
		else {
			anim= ObjectAnimator.ofFloat(mView,
					"translationY",-250);
		}
		anim.setDuration(200);
		anim.start();
	}

	/**
	 * 实现上移复位动画
	 *
	 * @param mContext
	 * @param mView
	 */
	public void translateAnimationToUpReset(Context mContext, View mView)
	{
		ObjectAnimator anim ;
		// Uses the same class test and distances as translateAnimationToUp, so the view returns
		// from exactly the offset that method set.
		if(mContext.getClass().isAssignableFrom(LoginActivity.class)){
			anim =ObjectAnimator.ofFloat(mView,
					"translationY",-300,0);
		}
		else {
			anim =ObjectAnimator.ofFloat(mView,
					"translationY",-250,0);
		}
		anim.setDuration(200);
		anim.start();
	}

	/**
	 * 弹出框的定时器
	 */
	public void myTimerOfToast(){
		// Clears the static toast flag 2.5 seconds after the call; the 1-second ticks do nothing.
		new CountDownTimer(2500, 1000) {
		    public void onTick(long millisUntilFinished) {
		    }
		    public void onFinish() {
		       showToast = false;
		    }
		}.start();
	}

	public void getCheckCodeOfTimer(View view, long millisecond){
				// The view must be a Button, or this cast throws; it stays disabled for the whole
				// countdown so the code cannot be re-requested.
				final Button mButton = (Button)view;
				mButton.setEnabled(false);
				mButton.setBackgroundResource(android.R.color.transparent);
				new CountDownTimer(millisecond, 1000) {
				    public void onTick(long millisUntilFinished) {
				    	// Integer division truncates, so 59999 ms left shows "59秒后重发".
				    	SpannableString contract2 = new SpannableString((millisUntilFinished / 1000) + "秒后重发");
				    	mButton.setText(contract2);
				    }
				    public void onFinish() {
				    	mButton.setText("发送验证码");
				    	mButton.setEnabled(true);
				    	mButton.setBackgroundResource(R.drawable.bg_btn_get_message);
				    }
				}.start();

	}

	/**
	 * 封装获取验证码的网络请求
	 * @param strUrl1 验证手机号是否存在的url
	 * @param strUrl2 获取验证码url
	 * @param httpParams1 手机号的httpParams
	 * @param phoneNum 手机号
	 * @param resDrawableId toast  底图
	 */
	public void networkRequestOfHttp(final Context context, String strUrl1, final String strUrl2,
			final HttpParams httpParams1 , final String phoneNum, final int resDrawableId){
		// First request: checks the phone number at strUrl1; the branches below combine the result
		// code with the calling screen's class.
		httpUtil.post(strUrl1, httpParams1, new HttpCallBack() {
			@Override
			public void onPreStart() {
				super.onPreStart();
				progDlg.show();
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				JsonResult mJsonResult = gson.fromJson(t, JsonResult.class);

				// A code of 0 on a register screen, or 1 on the login screen, matches none of the
				// first three branches and falls through to the code request.
				if(mJsonResult.getCode() == 0 && context.getClass().isAssignableFrom(LoginActivity.class)){
					AlertDialogView.showAlerDialogView(context, "温馨提示", "该手机号不存在，请先注册！", "取消", "注册");

				}
				else if(mJsonResult.getCode() == 1 && (context.getClass().isAssignableFrom(RegisterActivity.class)||
						context.getClass().isAssignableFrom(Register2Activity.class))){
					AlertDialogView.showAlerDialogView(context, "温馨提示", "该手机号已存在，请直接登录！", "取消", "登录");

				}
				else if(mJsonResult.getCode() == -1){
					showToast = true;
					ToastView.showToast(context, "请输入正确的手机号", Toast.LENGTH_SHORT, resDrawableId, 500);
				}
				else {
					// Clears httpUtil's cache, then sends the same parameters to strUrl2.
					httpUtil.cleanCache();
					httpUtil.post(strUrl2, httpParams1, new HttpCallBack() {
						@Override
						public void onPreStart() {
							super.onPreStart();
							progDlg.show();
						}

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);
							JsonResult json = gson.fromJson(t, JsonResult.class);
							KJLoger.debug(t);
							if(json.getCode() == 1)
							{
								// Success needs both code 1 and the text form of cont equal to
								// "1.0"; a plain "1" would not match.
								if("1.0".equals(json.getResponse().getCont().toString()))
								{
									showToast = true;
									ToastView.showToast(context, "验证码发送成功", Toast.LENGTH_SHORT, resDrawableId, 500);
									if(context.getClass().isAssignableFrom(RegisterActivity.class)){
										Intent intent = new Intent(context, Register2Activity.class);
										intent.putExtra("phone", phoneNum);
										// startActivity and finish act on this activity, not on
										// context; the phone number travels to the next screen as
										// the "phone" extra.
										startActivity(intent);
										finish();
									}
								}
								else {
									showToast = true;
									ToastView.showToast(context, "验证码发送失败", Toast.LENGTH_SHORT, resDrawableId, 500);
								}
							}
							else if(json.getCode() == -2){
								showToast = true;
								ToastView.showToast(context, "今日验证码发送数量已达上限", Toast.LENGTH_SHORT, resDrawableId, 500);
							}
							else {
								showToast = true;
								ToastView.showToast(context, "验证码发送失败", Toast.LENGTH_SHORT, resDrawableId, 500);
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// Both requests show the shared progress dialog on start and dismiss
							// it on finish.
							progDlg.dismiss();
						}

						@Override
						public void onFailure(int errorNo, String strMsg) {
							super.onFailure(errorNo, strMsg);
							if(errorNo == -1){
								showToast = true;
								ToastView.showToast(context, "网络异常，请检查您的网络连接！", Toast.LENGTH_SHORT, resDrawableId, 500);
		    				}

						}

					});
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				progDlg.dismiss();
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				// Only error number -1 shows a message; any other failure leaves the screen
				// without feedback.
				if(errorNo == -1){
					ToastView.showToast(context, "网络异常，请检查您的网络连接！", Toast.LENGTH_SHORT, resDrawableId, 500);
				}

			}
		});

	}

}
