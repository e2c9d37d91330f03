/*
 * Grid cell for a bank option that inflates bank_item into itself. It implements Checkable, so its
 * checked state shows or hides the ly_checked overlay. The image comes either from a drawable
 * resource or from a URL, and the label is set as text.
 */
package com.tormelix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormelix.R;

import org.kymjs.kjframe.KJBitmap;

public class Bank_GridItem extends RelativeLayout implements Checkable {
	private ImageView mImgView = null;
	private TextView mTextView = null;
	private RelativeLayout mSelcetView = null;
	
	private Context mContext;
	private boolean mChecked;
	
	
	public Bank_GridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		// Passing this as the root attaches the inflated children directly, so the findViewById
		// lookups below search them.
		LayoutInflater.from(mContext).inflate(R.layout.bank_item, this);
		
		mImgView = (ImageView) findViewById(R.id.img_bank);
		mTextView = (TextView) findViewById(R.id.tv_bank);
		mSelcetView = (RelativeLayout) findViewById(R.id.ly_checked);
	}
	
	public Bank_GridItem(Context context) {
		// The shorter constructors chain to the three-argument one, so every construction path
		// inflates the layout.
		this(context, null);
	}
	
	public Bank_GridItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// GONE also removes the overlay from layout measurement instead of only hiding it.
		mSelcetView.setVisibility(mChecked ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public boolean isChecked() {
		
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	public void setImgResId(int resId) {
		if (mImgView!=null) {
			mImgView.setBackgroundResource(resId);
		}
	}
	
	public void setImgUrl(String url) {
		// 加载图片
		if (mImgView!=null) {
			// A new KJBitmap is created on each call to load the URL into the image view.
			KJBitmap kjBitmap = new KJBitmap();
			kjBitmap.display(mImgView, url);
		}
	}
	

	public void setTextStr(String str) {
		if (mTextView!=null) {
			mTextView.setText(str);
		}
	}
	
	
	
}
