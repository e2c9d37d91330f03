/*
 * Runs a withdrawal form: it shows the balance passed in by the caller and collects a bank card
 * number, an account holder name and an amount. On confirm, onClick checks the inputs locally and
 * builds timestamped request parameters. It signs them with URL_Utils.createSign and posts them to
 * the withdrawal URL. A result code of 1 opens MyMoneyActivity and closes this screen; other codes
 * map to a message shown in a toast.
 */
package com.tormelix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.utils.CheckUtils;
import com.tormelix.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

public class WithdrawCashActivity extends BaseActivity implements View.OnClickListener {
    private ImageView imgv_back;
    private EditText edt_bankCardCode;
    private EditText edt_bankCardName;
    private EditText edt_cashValue;
    private Button btn_WithdrawCash;
    /**
     * Balance text from the caller's accountCash extra, shown as-is and not used in the local
     * checks.
     */
    public String accountValue;
    private TextView tv_accountValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        imgv_back = (ImageView) this.findViewById(R.id.img_back_money);
        imgv_back.setOnClickListener(this);

        edt_bankCardCode = (EditText) this.findViewById(R.id.edt_bankcardcode);
        edt_bankCardName = (EditText) this.findViewById(R.id.edt_bankcardname);
        edt_cashValue = (EditText) this.findViewById(R.id.edt_cash_value);

        tv_accountValue = (TextView) this.findViewById(R.id.cash_value);

        btn_WithdrawCash = (Button) this.findViewById(R.id.btn_cash_ok);

        btn_WithdrawCash.setOnClickListener(this);

        accountValue = this.getIntent().getStringExtra("accountCash");
        tv_accountValue.setText(accountValue);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_back_money:
                this.finish();
                break;
            case R.id.btn_cash_ok://提现
                // Only the card number is trimmed; name and amount are sent exactly as typed.
                String cardNum = edt_bankCardCode.getText().toString().trim();
                String cardName = edt_bankCardName.getText().toString();
                String cashValue = edt_cashValue.getText().toString();
                if (cardNum == null || cardNum.equals("")) {
                    showToast(this, "请输入卡号");
                    return;
                } else if (!CheckUtils.isCardNum(cardNum)) {
                    showToast(this, "请输入正确卡号");
                    return;
                } else if (cardName == null || cardName.equals("")) {
                    showToast(this, "请输入姓名");
                    return;
                } else if (cashValue == null || cashValue.equals("")) {
                    showToast(this, "请输入提现金额");
                    return;
                } else {
                    HttpParams params = new HttpParams();
                    // The timestamp is milliseconds since the epoch, sent as a decimal string.
                    params.put("timestamp", new Date().getTime() + "");
                    params.put("token", FileUtil.getToken(WithdrawCashActivity.this));
                    params.put("banknum", cardNum);
                    params.put("username", cardName);
                    params.put("money", cashValue);
                    try {
                        // The signature is computed from the parameters filled in so far, so this
                        // step has to stay after the other puts; if the encoding exception is
                        // thrown, the request is sent without a sign parameter.
                        params.put("sign", URL_Utils.createSign(params, false));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    httpUtil.post(URL_Utils.TIXIAN_URL, params, new HttpCallBack() {
                        @Override
                        public void onPreStart() {
                            super.onPreStart();
                        }


                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            JsonResult json = gson.fromJson(t, JsonResult.class);
                            String info = "";
                            // Code 1 means the withdrawal was accepted: a toast is shown,
                            // MyMoneyActivity is opened and this form is finished, so back does
                            // not return to it.
                            if (json.getCode() == 1) {
                                initData();
                                showToast(WithdrawCashActivity.this, "提交成功");
                                Intent mInent = new Intent(WithdrawCashActivity.this, MyMoneyActivity.class);
                                startActivity(mInent);
                                finish();
                            } else {
                                // For example, code -4 shows the message that the amount exceeds
                                // the wallet balance; any code not listed leaves info empty, so an
                                // empty toast is shown.
                                switch (json.getCode()) {
                                    case -1:
                                        info = "银行卡号有误";
                                        break;
                                    case -2:
                                        info = "用户姓名不能为空";
                                        break;
                                    case -3:
                                        info = "提现金额必须大于0";
                                        break;
                                    case -4:
                                        info = "取现金额大于钱包金额";
                                        break;
                                    default:
                                        break;
                                }
                                showToast(WithdrawCashActivity.this, info);

                            }

                        }


                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg) {
                            super.onFailure(errorNo, strMsg);

                            // Only error number -1 produces a message; other failures leave the
                            // form without feedback.
                            if (errorNo == -1) {
                                showToast(WithdrawCashActivity.this, "网络异常，请检查您的网络连接");

                            }
                        }
                    });

                }
                break;
        }
    }
}
