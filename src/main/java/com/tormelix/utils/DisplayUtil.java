/*
 * Converts dp to pixels and shows the withdraw dialog.
 */
package com.tormelix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.tormelix.R;

/**
 * 尺寸换算和提现对话框
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds non-negative values, e.g. 3 dp at density 1.5 is 4.5
		// and becomes 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 创建并显示提现对话框 (dialog_withdraw)
	 */
	public static Dialog showDialog(Activity activity) {
		Dialog dialog = new Dialog(activity, R.style.update_dialog);
		dialog.setContentView(R.layout.dialog_withdraw);
		dialog.show();
		// Returned while already showing, so the caller finds its views through it and has to
		// dismiss it.
		return dialog;
	}
}
