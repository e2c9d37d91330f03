/*
 * Fragment that shows a pull-to-refresh list of guide items, fetched 10 to a page. Each view
 * creation loads page 1, and the swipe layout's refresh and load callbacks both call init with the
 * index the layout supplies. Results either replace the list, building a new adapter, or are
 * appended to it. An empty page or a code other than 1 shows a toast and leaves the list as it
 * was.
 */
package com.tormelix.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormelix.Bean.Gonglue_item;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.adapter.GonglueAdapter;
import com.tormelix.swipyrefresh.SwipyRefreshLayout;

import java.util.ArrayList;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;

public class GonglueFragment extends Fragment implements SwipyRefreshLayout.OnRefreshListener{


	private SwipyRefreshLayout refreshView;
	private View rootview;
	ListView lv_gonglue;
	KJHttp http ;
	public ProgressDialog progDlg;
	/**
	 * Shared with the adapter: appending to it and notifying the adapter is how later pages
	 * appear.
	 */
	ArrayList<Gonglue_item> datalist = new ArrayList<Gonglue_item>();
	GonglueAdapter adapter;
	
	/**
	 * Stores the position in the fragment's arguments, so it survives the fragment being
	 * recreated.
	 */
	public static GonglueFragment instantiation(int position) {
		GonglueFragment fragment = new GonglueFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused on later calls, but the dialog, HTTP client and
		// listener are set up again and page 1 is reloaded each time.
		if (rootview == null) {
			rootview = inflater
					.inflate(R.layout.fragment_gonglue, container, false);
		}
		progDlg = new ProgressDialog(getActivity());
		progDlg.setMessage("正在加载，请稍候...");
		
		lv_gonglue = (ListView) rootview.findViewById(R.id.lv_gonglue);
		refreshView = (SwipyRefreshLayout) rootview.findViewById(R.id.main_SwipyRefreshLayout);
		// Makes the layout start counting from 1, matching the page number that init(1) requests.
		refreshView.setFirstIndex(1);
		refreshView.setOnRefreshListener(this);
		
		http = new KJHttp();
		HttpConfig conf = new HttpConfig();
		conf.delayTime = 500;
		conf.useDelayCache = true;
		http.setConfig(conf);
        init(1);
        
		return rootview;
	}
	public void init(final int page)
	{
		
		http.get(URL_Utils.Get_Gonglue_Url(page,10), new HttpCallBack() {
			@Override
			public void onPreStart() {
				super.onPreStart();
				refreshView.setRefreshing(true);
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Gson gson = new Gson();
				JsonResult json = gson.fromJson(t, JsonResult.class);
				
				if(json.getCode() == 1)
				{
					ArrayList<Gonglue_item> data = (ArrayList<Gonglue_item>) URL_Utils.Json2List(gson, json, new TypeToken<ArrayList<Gonglue_item>>() {}.getType());
					// An empty page leaves the current list and adapter untouched.
					if(data.size()==0)
					{
						BaseActivity.showToast(getActivity(), "没有更多数据");
					}
					else if (page==1||adapter==null) {
						// Page 1, or the first page that brings items, replaces the list and builds a
						// new adapter. Later pages append to the same list and only notify the adapter.
						datalist.clear();
						// After this line datalist is the new page's list itself, which the new
						// adapter holds, so later appends reach it.
						datalist=data;
						adapter=new GonglueAdapter(getActivity(),datalist);
						lv_gonglue.setAdapter(adapter);
					}
					else {
						// For example, 10 items already shown plus a second page of 10 gives 20
						// rows.
						datalist.addAll(data);
						adapter.notifyDataSetChanged();
					}
				}
				else {
					BaseActivity.showToast(getActivity(), json.getMsg());
				}

			}

			@Override
			public void onFinish() {
				super.onFinish();
				refreshView.setRefreshing(false);
			}

		});
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}
	@Override
	public void onRefresh(int index) {
		// Refresh and load both go through init; init treats index 1 as a fresh first page and any
		// other index as a page to append.
		init(index);
		
	}


	@Override
	public void onLoad(int index) {
		init(index);
		
	}
	

}
