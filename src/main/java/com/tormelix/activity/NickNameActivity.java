/*
 * Edits a nickname: the field starts with the "nickname" extra, and saving returns the field's
 * current text under the same "nickname" key with RESULT_OK. The back button finishes without
 * setting a result, so the caller sees a cancel. Nothing is stored here, so the caller must save
 * the returned name.
 */
package com.tormelix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.R;

/**
 * 修改昵称: 保存时把新昵称作为 "nickname" 返回
 */
public class NickNameActivity extends BaseActivity implements View.OnClickListener {
	EditText edt_nickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname);
		edt_nickname = (EditText) findViewById(R.id.edt_nickname);
		edt_nickname.setText(getIntent().getStringExtra("nickname"));
		findViewById(R.id.img_back_nickname).setOnClickListener(this);
		findViewById(R.id.btn_save_nickname).setOnClickListener(this);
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
		case R.id.img_back_nickname:
			finish();
			break;
		case R.id.btn_save_nickname:
			Intent data = new Intent();
			// Returned exactly as typed, an empty string included; no trimming or check is done
			// here.
			data.putExtra("nickname", edt_nickname.getText().toString());
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}
}
