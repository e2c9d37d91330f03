/*
 * Crops the image file named by the "path" extra to its centred square, scales it to OUTPUT_SIZE
 * on each side and overwrites that same file as JPEG. onCreate decodes the file once into bitmap
 * and shows it. The confirm button does the crop, and the back button just finishes. RESULT_OK is
 * set only when the write succeeds; on an IOException a toast is shown and the activity finishes
 * with no result set, which the caller sees as a cancel.
 */
package com.tormelix.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪头像: 取图片中间的正方形, 缩放到 200 x 200, 以 JPEG 写回原路径
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
	private static final int OUTPUT_SIZE = 200;
	String path;
	Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		path = getIntent().getStringExtra("path");
		bitmap = BitmapFactory.decodeFile(path);
		((ImageView) findViewById(R.id.img_crop)).setImageBitmap(bitmap);
		findViewById(R.id.img_back_crop).setOnClickListener(this);
		findViewById(R.id.btn_crop_ok).setOnClickListener(this);
	}

	@Override
	public void setRootView() {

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
		case R.id.img_back_crop:
			finish();
			break;
		case R.id.btn_crop_ok:
			// The shorter side sets the square and the longer side is trimmed equally at both
			// ends, e.g. 300 x 200 gives size 200 with x offset 50 and y offset 0, so columns 50
			// to 249 are kept.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
					(bitmap.getHeight() - size) / 2, size, size);
			Bitmap output = Bitmap.createScaledBitmap(square, OUTPUT_SIZE, OUTPUT_SIZE, true);
			try {
				// Writes over the source file, so the caller reads the crop back from the path it
				// passed in and no data intent is needed.
				FileOutputStream os = new FileOutputStream(path);
				output.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.close();
				setResult(RESULT_OK);
			} catch (IOException e) {
				showToast(this, "裁剪失败");
			}
			finish();
			break;
		default:
			break;
		}
	}
}
