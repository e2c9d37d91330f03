/*
 * Shows a paged list of flow items in a pull-to-refresh ListView. onCreateView sets up the refresh
 * layout and the HTTP client and loads page 1; refreshing and loading more both hand the layout's
 * index to init, which fetches ten items for that page. Page 1 replaces the list and its adapter,
 * later pages are appended to the same list.
 */
package com.tormelix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormelix.Bean.FlowsItem;
import com.tormelix.Bean.JsonResult;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.adapter.FlowsAdapter;
import com.tormelix.swipyrefresh.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;

public class MainFragment extends Fragment implements
		SwipyRefreshLayout.OnRefreshListener {
	/**
	 * Kept across onCreateView calls so the layout is inflated only once per fragment instance.
	 */
	private View rootview;

	KJHttp http;
	FlowsAdapter adapter;
	private SwipyRefreshLayout refreshView;

	private ListView lv_flows;
	/**
	 * First page index, given to the refresh layout, which passes indexes back through onRefresh
	 * and onLoad.
	 */
	int startIndex = 1;


	ArrayList<FlowsItem> datalist = new ArrayList<FlowsItem>();

	public static MainFragment instantiation(int position) {
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		fragment.setArguments(args);
		return fragment;
	}

	public static MainFragment newInstance(String param1, String param2) {
		MainFragment fragment = new MainFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuses the inflated view when the pager recreates the fragment's view; the setup below
		// still runs each time and reloads page 1.
		if (rootview == null)
			rootview = inflater.inflate(R.layout.fragment_main, container,
					false);
		lv_flows = (ListView) rootview.findViewById(R.id.lv_flows);
		refreshView = (SwipyRefreshLayout) rootview
				.findViewById(R.id.main_SwipyRefreshLayout);

		refreshView.setFirstIndex(startIndex);
		refreshView.setOnRefreshListener(this);
		http = new KJHttp();
		HttpConfig conf = new HttpConfig();
		conf.delayTime = 500;
		conf.useDelayCache = true;
		http.setConfig(conf);
		init(1);

		return rootview;
	}

	public void init(final int page) {
		// Ten items per page.
		http.get(URL_Utils.Get_FLOWS_Url(page, 10), new HttpCallBack() {

			@Override
			public void onPreStart() {
				super.onPreStart();
				refreshView.setRefreshing(true);

			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				refreshView.setRefreshing(false);

			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Gson gson = new Gson();
				JsonResult json = gson.fromJson(t, JsonResult.class);
				if (json.getCode() == 1) {
					ArrayList<FlowsItem> list = (ArrayList<FlowsItem>) URL_Utils.Json2List(gson, json,
							new TypeToken<ArrayList<FlowsItem>>() {
							}.getType());
					// An empty page shows a no-more-data toast and keeps the current list.
					if (list.size() != 0) {
						// The first page replaces the list, later pages are appended
						if (page == 1 || adapter == null) {
							// Page 1, or the first page that brings items, gets a new list and a new
							// adapter. Later pages add to that same list, so notifyDataSetChanged
							// picks them up.
							datalist.clear();
							datalist = (ArrayList<FlowsItem>) URL_Utils.Json2List(gson, json,
									new TypeToken<ArrayList<FlowsItem>>() {
									}.getType());
							adapter = new FlowsAdapter(
									getActivity(), datalist);
							lv_flows.setAdapter(adapter);
						} else {
							datalist.addAll((Collection<? extends FlowsItem>) URL_Utils.Json2List(gson, json,
									new TypeToken<ArrayList<FlowsItem>>() {
									}.getType()));
							adapter.notifyDataSetChanged();
						}
					} else {
						BaseActivity.showToast(getActivity(),
								"没有更多数据");
					}

				} else {
					// Any code other than 1 shows the server's message.
					BaseActivity.showToast(getActivity(),
							json.getMsg());
				}

			}

		});
	}

	/**
	 * Refresh and load both pass the layout's index straight to init.
	 */
	@Override
	public void onRefresh(int index) {
		init(index);
	}

	@Override
	public void onLoad(int index) {
		init(index);
	}



}
