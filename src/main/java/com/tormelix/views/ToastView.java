package com.tormelix.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormelix.R;

public class ToastView extends Toast {
	public static Toast mToast;
	
	public ToastView(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, String msg, int imgResId, int textResId, int duration) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toastviewlayout, null);
		ImageView iv_View = (ImageView) layout.findViewById(R.id.iv_ImageView);
		TextView tv_View = (TextView) layout.findViewById(R.id.tv_message);
		// 无大图时只显示带背景的文字
		if (imgResId==0) {
			iv_View.setVisibility(View.GONE);
			tv_View.setBackgroundResource(textResId);
		} else {
			iv_View.setVisibility(View.VISIBLE);
			iv_View.setBackgroundResource(imgResId);
		}		
		// 计算字符串所占的宽度
		Rect mRect = new Rect();
		TextPaint mPaint = tv_View.getPaint();
		// msg must be non-null, because its length is read here.
		mPaint.getTextBounds(msg, 0, msg.length(), mRect);		// 参数1：text 参数2：start 参数3：end 参数4： ref
		// Measured text width plus 60 pixels of padding. For example, text 200px wide gives a
		// 260px view.
		tv_View.setWidth(mRect.width() + 60);
		
		tv_View.setText(msg);
		
		
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(duration);
		
		return toast;
	}
	
	/**
	 * @param context	上下文
	 * @param msg		提示内容
	 * @param imgResId	大图资源id
	 * @param textResId	背景图id
	 * @param duration	显示时间
	 */
	public static void showToast(Context context, String msg, int imgResId, int textResId, int duration) {
		// Keeps only the latest toast: the one still showing is cancelled first.
		if (mToast != null)
			mToast.cancel();
		mToast = makeText(context, msg, imgResId, textResId, duration);
		mToast.show();
	}
}
