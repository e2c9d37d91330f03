/*
 * Screen where the user picks banks from a multi-select grid. It seeds the selection from the
 * locally saved UserConf, fetches the bank list and ticks the saved ids. Each check change updates
 * the shared id list. Saving posts the ids with the location and a signature, and it writes the
 * updated UserConf to file only if the server reports success.
 */
package com.tormelix.activity;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.google.gson.reflect.TypeToken;
import com.tormelix.Bean.BankItem;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.Bean.UserConf;
import com.tormelix.R;
import com.tormelix.adapter.BankAdapter;
import com.tormelix.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * 选择银行界面
 */
public class BankActivity extends BaseActivity implements
        AbsListView.MultiChoiceModeListener {

    GridView gv_bank;// 银行列表
    /**
     * Stays null until the bank list request succeeds. onItemCheckedStateChanged indexes into it
     * by grid position.
     */
    ArrayList<BankItem> banklist;
    /**
     * Bank ids in the order they were ticked. Being static, the list is shared by every instance
     * and survives the activity, so onCreate clears it before reloading.
     */
    public static ArrayList<Integer> mSelectMap = new ArrayList<Integer>(); // 保存多项选择数据

    UserConf conf = new UserConf();

    @Override
    public void setRootView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);
        gv_bank = (GridView) findViewById(R.id.gv_bank);

        gv_bank.setMultiChoiceModeListener(this);

        // May return null, in which case the selection stays as it was and a new UserConf is
        // created on save.
        conf = FileUtil.getUserConf(this);

        if (conf != null) {
            mSelectMap.clear();
            // Rebuilds the selection from the comma-separated ids, e.g. "3,5" gives [3, 5]; an
            // empty string leaves the list empty. A non-numeric entry throws
            // NumberFormatException.
            if (!conf.getBids().isEmpty()) {
                for (int i = 0; i < conf.getBids().split(",").length; i++)
                    mSelectMap.add(Integer.valueOf(conf.getBids().split(",")[i]));
            }

        }
        KJHttp http = new KJHttp();
        http.get(URL_Utils.Bank_URL, new HttpCallBack() {

            @Override
            public void onPreStart() {
                super.onPreStart();
                progDlg.show();
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                JsonResult json = gson.fromJson(result, JsonResult.class);
                // A code of 1 is treated as success; any other code only shows a toast.
                if (json.getCode() == 1) {
                    banklist = (ArrayList<BankItem>) URL_Utils.Json2List(gson, json,
                            new TypeToken<ArrayList<BankItem>>() {
                            }.getType());
                    gv_bank.setAdapter(new BankAdapter(BankActivity.this, banklist));
                    // Runs after setAdapter so that each grid position maps to banklist. It ticks
                    // every bank whose id is in the saved selection.
                    for (int i = 0; i < banklist.size(); i++)
                        gv_bank.setItemChecked(i, mSelectMap.contains(Integer.valueOf(banklist.get(i).getId())));
                } else {
                    BaseActivity.showToast(BankActivity.this, "获取数据失败");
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
            }
        });
    }

    /**
     * Joins the selected ids with commas, e.g. [3, 5] gives "3,5"; an empty selection gives "".
     */
    public String getBids() {

        String bids = "";
        for (int i = 0; i < mSelectMap.size(); i++) {
            if (i == 0) {
                bids += String.valueOf(mSelectMap.get(i));
            } else
                bids += "," + String.valueOf(mSelectMap.get(i));

        }
        return bids;
    }

    /**
     * 按钮点击事件
     */
    public void OnClick_Bank(View v) {
        switch (v.getId()) {
            case R.id.img_back_bank:// 返回按钮
                finish();
                break;
            case R.id.btn_savebank: // 保存按钮
            	HttpParams params = new HttpParams();
				params.put("bids", getBids());
				// Sends an empty city while location lookup still shows its placeholder text.
				params.put("city", MainActivity.desc.equals("定位中...") ? "" : MainActivity.desc);
				params.put("lat", "" + MainActivity.geoLat);
				params.put("lng", "" + MainActivity.geoLng);
				params.put("timestamp", "" + new Date().getTime());
				params.put("token", FileUtil.getToken(this));

				try {
					// The sign is computed over the six parameters put so far, with unencoded
					// values, before "sign" itself is added, so it is not part of its own input.
					params.put("sign", URL_Utils.createSign(params, false));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				if (conf == null) {
					conf = new UserConf();
				}

				// Updates conf in memory before the request, but it is written to file only in
				// onSuccess when the server returns code 1.
				conf.setLat(MainActivity.geoLat);
				conf.setLng(MainActivity.geoLng);
				conf.setBids(getBids());
				conf.setCity(MainActivity.desc);

				httpUtil.post(URL_Utils.UPDATECONFIG_URL, params, new HttpCallBack() {

					@Override
					public void onPreStart() {
						super.onPreStart();
						progDlg.show();
					}

					@Override
					public void onSuccess(String result) {
						super.onSuccess(result);
						KJLoger.debug(result);
						JsonResult json = gson.fromJson(result, JsonResult.class);
						if (json.getCode() == 1) {
							FileUtil.saveUserConf(BankActivity.this, conf);
							showToast(BankActivity.this, "保存成功");
						} else {
							showToast(BankActivity.this, "保存失败");
						}

					}

					@Override
					public void onFailure(int errorNo, String strMsg) {
						super.onFailure(errorNo, strMsg);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progDlg.dismiss();
					}
				});
            	
                break;

        }
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        // Redraws the grid when the selection mode ends; the ids in mSelectMap are kept.
        gv_bank.refreshDrawableState();
    }

    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {
        // Adds an id only if it is absent, so checking the same bank twice never duplicates it.
        if (checked) {
            if (!mSelectMap.contains(Integer.valueOf(banklist.get(position).getId())))
                mSelectMap.add(Integer.valueOf(banklist.get(position).getId()));
        } else {
            // Boxing to Integer makes the call remove(Object), which removes the id value; with an
            // int, id 3 would remove the entry at index 3.
            Integer bankId = Integer.valueOf(banklist.get(position).getId());
            if (mSelectMap.contains(bankId))
                mSelectMap.remove(bankId);
        }
        // Asks the framework to call onPrepareActionMode again for the changed selection.
        mode.invalidate();
    }
}
