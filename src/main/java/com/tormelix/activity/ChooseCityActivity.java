/*
 * Screen that lists cities fetched from the city URL, and passes the city_select value from the
 * starting intent to the list adapter along with the parsed cities. The request starts from
 * onCreate through initViews, with the shared progress dialog shown until it finishes. Analytics
 * are told about each resume and pause, and the back image closes the screen.
 */
package com.tormelix.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.tormelix.Bean.CityBean;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.adapter.AreaInfoAdapter;

import java.util.ArrayList;

import org.kymjs.kjframe.http.HttpCallBack;

public class ChooseCityActivity extends BaseActivity{

	private static final String TAG = ChooseCityActivity.class.getSimpleName();

	/**
	 * GPScity is static, so it is shared by every instance of this screen.
	 */
	public ListView lvCity;
	public static String GPScity = null;
	String city_select;
	int position;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Null when the starting intent carries no "city_select" extra; it is passed unchanged to
		// the adapter.
		city_select = getIntent().getStringExtra("city_select");
		
		// The layout must be set before initViews, which looks up the list view in it.
		setContentView(R.layout.city_list);
		
		initViews();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 初始化控件
	 */
	private void initViews()
	{
		lvCity = (ListView)findViewById(R.id.ly_city);
		
		httpUtil.get(URL_Utils.CITY_URL, new HttpCallBack() {
			@Override
			public void onPreStart() {
				super.onPreStart();
				progDlg.show();
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				JsonResult json = gson.fromJson(t, JsonResult.class);
				Log.d("22222", t);

				// Only code 1 fills the list; any other code shows the server's message, and the
				// list stays empty.
				if(json.getCode() == 1)
				{
					lvCity.setAdapter(new AreaInfoAdapter(ChooseCityActivity.this, (ArrayList<CityBean>) URL_Utils.Json2List(gson, json, new TypeToken<ArrayList<CityBean>>() {}.getType()),city_select));
					
				}
				else{
					showToast(ChooseCityActivity.this, json.getMsg());
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				progDlg.dismiss();
			}

		});

	}

	/**
	 * Only the back image's id is handled; any other view id does nothing.
	 */
	public void OnClick_ChooseCity(View v){
		switch(v.getId())
		{
		case R.id.img_back_choosecity:
			finish();
			break;
			
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
	
}
