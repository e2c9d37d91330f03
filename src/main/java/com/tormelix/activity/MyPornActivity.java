/*
 * Loads the logged-in user's coupon list into a ListView and reloads it on a swipe-down gesture.
 * init posts a signed timestamp and token, shows the refresh spinner while the request runs, and
 * binds a new KaquanAdapter to the returned items. onCreate and onRefresh both go through init, so
 * the first load and later reloads follow the same path.
 */
package com.tormelix.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.Kaquan_item;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.adapter.KaquanAdapter;
import com.tormelix.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;

/**
 * 我的卡券列表
 */
public class MyPornActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	ListView ka_list;
	ArrayList<Kaquan_item> list;
	private SwipeRefreshLayout refreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kaquan);
		ka_list = (ListView) findViewById(R.id.lv_kaquan);
		// swipe refreshListview
		refreshView = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
		refreshView.setOnRefreshListener(this);
		refreshView.setColorSchemeResources(R.color.app_blue);
		init();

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

	public void init() {
		KJHttp http = new KJHttp();
		HttpParams params = new HttpParams();
		params.put("timestamp", new Date().getTime() + "");
		params.put("token", FileUtil.getToken(this));
		try {
			params.put("sign", URL_Utils.createSign(params, false));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http.post(URL_Utils.KAQUAN_URL, params, new HttpCallBack() {

			@Override
			public void onPreStart() {
				super.onPreStart();
				// The spinner is turned on for the first load too, not only after a swipe, and
				// onFinish turns it off again.
				refreshView.setRefreshing(true);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				JsonResult json = gson.fromJson(t, JsonResult.class);
				if (json.getCode().intValue() == 1) {
					// Each successful load replaces list and the adapter entirely, so items are
					// never added onto an earlier result.
					list = (ArrayList<Kaquan_item>) URL_Utils
							.Json2List(
									gson,
									json,
									new TypeToken<ArrayList<Kaquan_item>>() {
									}.getType());
					ka_list.setAdapter(new KaquanAdapter(MyPornActivity.this,
							list));
					// An empty result still sets an empty adapter, which clears the old rows,
					// before the "no coupons" toast.
					if (list.size() == 0) {
						showToast(MyPornActivity.this, "暂无卡券");
					}
				} else {
					showToast(MyPornActivity.this, "获取数据失败");
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				refreshView.setRefreshing(false);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}

		});
	}
	public void OnClick_MyPorn(View v){
		switch (v.getId()) {
		case R.id.img_back:
			this.finish();
			break;

		default:
			break;
		}
	}

	// 刷新函数
	@Override
	public void onRefresh() {
		// This is called by the swipe layout on a pull-down and reuses the same request as the
		// first load.
		init();
	}
}
