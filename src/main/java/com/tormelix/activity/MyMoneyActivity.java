/*
 * Shows the account's cash balance and sends withdrawal requests from a dialog. initData signs a
 * timestamp and the stored token, posts them, and writes the returned balance into tv_money and
 * the money field. The dialog's card number field regroups its digits into blocks of four while
 * the user types. The confirm button checks the card number, name and amount, then posts a signed
 * withdrawal. A success reply reloads the balance and closes the dialog. OnClick_MyMoney passes
 * the loaded balance on to WithdrawCashActivity.
 */
package com.tormelix.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.MoneyItem;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.utils.CheckUtils;
import com.tormelix.utils.DisplayUtil;
import com.tormelix.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

public class MyMoneyActivity extends BaseActivity {
	Button btn_ok, btn_cancel;
	TextView tv_money_can_use, tv_money;
	EditText edt_tixian, edt_name, edt_card_num;
	Dialog dialog;
	public ProgressDialog progDlg2;
	MoneyItem money;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money);
		progDlg2 = new ProgressDialog(this);
		progDlg2.setMessage("正在加载，请稍候...");

		// Every withdrawal widget is looked up in the dialog's view, but tv_money is looked up in
		// the activity's own layout.
		dialog = DisplayUtil.showDialog(this);
		btn_ok = (Button) dialog.findViewById(R.id.btn_ok);// 确定提现按钮
		btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);// 取消按钮
		tv_money_can_use = (TextView) dialog.findViewById(R.id.tv_money_can_use);// 可提现金额
		tv_money = (TextView) findViewById(R.id.tv_money);// 账户现金
		edt_tixian = (EditText) dialog.findViewById(R.id.edt_tixian);// 提现金额
		edt_name = (EditText) dialog.findViewById(R.id.edt_name);
		edt_card_num = (EditText) dialog.findViewById(R.id.edt_card_num);

		// 卡号每四位插入一个空格
		edt_card_num.addTextChangedListener(new TextWatcher() {
			// beforeTextChanged records the old length and space count, onTextChanged copies the
			// new text into buffer, and afterTextChanged rebuilds that text with spaces; isChanged
			// carries the decision between these calls.
			int beforeTextLength = 0;
			int onTextLength = 0;
			boolean isChanged = false;

			int location = 0;// 记录光标的位置
			private char[] tempChar;
			private StringBuffer buffer = new StringBuffer();
			int konggeNumberB = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onTextLength = s.length();
				buffer.append(s.toString());
				// A change is left alone when the length is unchanged, when the text is three
				// characters or fewer, or when it comes from this watcher's own setText.
				if (onTextLength == beforeTextLength || onTextLength <= 3
						|| isChanged) {
					isChanged = false;
					return;
				}
				isChanged = true;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				// The spaces in the old text are counted so that afterTextChanged can tell how
				// many spaces the rebuild adds ahead of the cursor.
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						konggeNumberB++;
					}
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = edt_card_num.getSelectionEnd();
					int index = 0;
					// Every space is removed first, so a grouping left over from an edit is fully
					// replaced.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}

					index = 0;
					int konggeNumberC = 0;
					while (index < buffer.length()) {
						// Positions 4, 9, 14 and 19 each fall just after a run of four digits once
						// the earlier spaces are in. For example, "12345" gets a space at index 4,
						// becomes "1234 5", and konggeNumberC ends at 1.
						if (index == 4 || index == 9 || index == 14
								|| index == 19) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}

					// For that example, konggeNumberB was 0, so the cursor moves one place right
					// to stay after the typed digit.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}

					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// The cursor is clamped to the rebuilt text, because setSelection fails on a
					// position outside it.
					if (location > str.length()) {
						location = str.length();
					} else if (location < 0) {
						location = 0;
					}

					// setText runs this watcher again while isChanged is still true. The nested
					// onTextChanged then resets it and returns, and the nested afterTextChanged
					// does nothing.
					edt_card_num.setText(str);
					Editable etable = edt_card_num.getText();
					Selection.setSelection(etable, location);
					isChanged = false;
				}
			}
		});
		// 获取账户余额
		initData();

		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The checks run in a fixed order and only the first failure is shown. An amount
				// that is present is not checked here and is left to the server's codes.
				if (!CheckUtils.isCardNum(edt_card_num.getText().toString()
						.trim())) {
					showToast(MyMoneyActivity.this, "卡号格式不正确");
				} else if (edt_name.getText().toString().equals("")) {
					showToast(MyMoneyActivity.this, "请输入姓名");
				} else if (edt_tixian.getText().toString().equals("")) {
					showToast(MyMoneyActivity.this, "提现金额不能为空");
				} else {
					HttpParams params = new HttpParams();
					params.put("timestamp", new Date().getTime() + "");
					params.put("token", FileUtil.getToken(MyMoneyActivity.this));
					params.put("banknum", edt_card_num.getText().toString()
							.trim());
					params.put("username", edt_name.getText().toString());
					params.put("money", edt_tixian.getText().toString());
					try {
						// The sign is added after all the other fields so that createSign sees
						// them. If the encoding fails, the request is still sent, without a sign.
						params.put("sign", URL_Utils.createSign(params, false));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					httpUtil.post(URL_Utils.TIXIAN_URL, params,
							new HttpCallBack() {
								@Override
								public void onPreStart() {
									super.onPreStart();

								}

								@Override
								public void onSuccess(String t) {
									super.onSuccess(t);
									JsonResult json = gson.fromJson(t,
											JsonResult.class);

									// Code 1 means the request was accepted: the balance is
									// fetched again and the dialog is closed.
									if (json.getCode().intValue() == 1) {
										initData();
										showToast(MyMoneyActivity.this, "提交成功");
										dialog.cancel();
									} else {

										String str = "";
										// Codes -1 to -4 give specific messages. Any other code
										// leaves str empty, and the toast is shown with that empty
										// string.
										switch (json.getCode()) {
										case -1:
											str = "银行卡号有误";
											break;
										case -2:
											str = "用户姓名不能为空";
											break;
										case -3:
											str = "取现金额必须大于0";
											break;
										case -4:
											str = "取现金额大于钱包金额";
											break;
										}
										showToast(MyMoneyActivity.this, str);
									}
								}

								@Override
								public void onFinish() {
									super.onFinish();
								}
							});

				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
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
	public void initData() {
		// A fresh KJHttp is created for each balance load, while the withdrawal goes through the
		// inherited httpUtil.
		KJHttp http = new KJHttp();
		HttpParams params = new HttpParams();
		params.put("timestamp", new Date().getTime() + "");
		params.put("token", FileUtil.getToken(this));
		try {
			params.put("sign", URL_Utils.createSign(params, false));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http.post(URL_Utils.GET_Money_URL, params, new HttpCallBack() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				JsonResult json = gson.fromJson(t, JsonResult.class);
				if (json.getCode().intValue() == 1) {
					money = (MoneyItem) URL_Utils.Json2Obj(gson, json,
							MoneyItem.class);
					// The balance is stored in money as well, and OnClick_MyMoney later reads it
					// from there.
					tv_money.setText("¥" + money.getBalance().toString());
				} else {
					showToast(MyMoneyActivity.this, "获取数据失败");
				}

			}
			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}
			
		});

	}

	@Override
	public void setRootView() {

	}

	public void OnClick_MyMoney(View v) {
		switch (v.getId()) {
		case R.id.img_back_money:
			this.finish();
			break;
		case R.id.btn_tixian:
			Intent mIntent = new Intent(MyMoneyActivity.this,
					WithdrawCashActivity.class);
			// 余额
			if (money == null) {
				mIntent.putExtra("accountCash", "0.00");
			} else {
				mIntent.putExtra("accountCash", money.getBalance().toString());
			}
			startActivity(mIntent);
			break;

		default:
			break;
		}
	}
}
