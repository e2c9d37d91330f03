/*
 * Builds custom alert dialogs from static helpers. The two-button variant inflates
 * alertdialoglayout and fills in its title, message and button labels. Both buttons dismiss the
 * dialog held in the shared static mAlertDialog; the right button then opens the login screen when
 * its label is 登录 and the registration screen otherwise. The dialog is created and shown only
 * after the listeners are set, so the field is assigned before any click can read it. The other
 * variant assembles a RelativeLayout with title and message text views in code.
 */
package com.tormelix.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormelix.R;
import com.tormelix.activity.LoginActivity;
import com.tormelix.activity.RegisterActivity;

/**
 * 自定义的AleterDialog
 */
public class AlertDialogView extends AlertDialog {
	/**
	 * Holds only the most recent dialog built by the two-button method; each call overwrites it,
	 * so the button listeners dismiss whichever dialog was created last.
	 */
	public static AlertDialog mAlertDialog;

	public AlertDialogView(Context context) {
		super(context);
	}
	// 方法 showAlerDialog(标题，提示内容);
	public static void showAlerDialogView(Context context, String title, String msg) {
		// 布局
		RelativeLayout mMainLayut = new RelativeLayout(context);
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMainLayut.setBackgroundResource(R.drawable.corner_layout);
		mMainLayut.setLayoutParams(mainParams);
		// 标题
		TextView mTitleView = new TextView(context);
		mTitleView.setText(title);
		mTitleView.setId(R.id.dialogtitle);
		// Sizes are in dip so the text scales with screen density: 16 for the title, 14 for the
		// message.
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		RelativeLayout.LayoutParams mainParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMainLayut.addView(mTitleView, mainParams1);
		// 提示内容
		TextView mMsgText = new TextView(context);
		mMsgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mMsgText.setGravity(Gravity.CENTER);
		mMsgText.setId(R.id.dialogmsg);
		mMsgText.setText(msg);
		RelativeLayout.LayoutParams mainParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMainLayut.addView(mMsgText, mainParams2);
	}
	
	
	// 方法 showAlerDialog(标题，提示内容, 左边按钮名字， 右边按钮名字);
	public static void showAlerDialogView(final Context context, String title, String msg, String leftBtnText, final String rightBtnText) {
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root leaves the inflated view unattached; the dialog builder's setView gives it
		// its parent.
		View dialogLayout = factory.inflate(R.layout.alertdialoglayout, null);
		// 获取dialogLayout中的视图
		TextView titleView = (TextView) dialogLayout.findViewById(R.id.tv_title);
		TextView msgView = (TextView) dialogLayout.findViewById(R.id.tv_msg);
		TextView leftBtnView = (TextView) dialogLayout.findViewById(R.id.leftbtn);
		TextView rightBtnView = (TextView) dialogLayout.findViewById(R.id.rightbtn);
		// 设置内容数据
		titleView.setText(title);
		msgView.setText(msg);
		leftBtnView.setText(leftBtnText);
		leftBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAlertDialog.dismiss();
			}
		});
		
		rightBtnView.setText(rightBtnText);
		rightBtnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mAlertDialog.dismiss();
				// 界面跳转
				Intent intent = new Intent();
				// The label alone picks the target: a null label or any label other than 登录 leads
				// to RegisterActivity.
				if ("登录".equals(rightBtnText)) {
					intent.setClass(context, LoginActivity.class);
				} else {
					intent.setClass(context, RegisterActivity.class);
				}
				context.startActivity(intent);
			}
		});
		
		// 获取dialog
		Builder mBuilder = new Builder(context);
		mBuilder.setView(dialogLayout);
		mAlertDialog = mBuilder.create();
		mAlertDialog.show();
	}
}
