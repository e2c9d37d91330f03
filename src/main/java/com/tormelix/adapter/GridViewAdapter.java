/*
 * Fills a grid with city names from cityList, inflating gridview_item only when no view is
 * recycled. A cell whose name equals checkedCity gets the app_blue background and white text, and
 * every other cell gets a transparent background and dark grey text. checkedCity is fixed at
 * construction and has no setter, so showing another choice takes a new adapter.
 */
package com.tormelix.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormelix.Bean.CityBean;
import com.tormelix.R;
import com.tormelix.activity.ChooseCityActivity;

import java.util.List;

/**
 * 城市网格, 已选城市的格子高亮
 */
public class GridViewAdapter extends BaseAdapter {
	private ChooseCityActivity context;
	private List<CityBean> cityList;
	private String checkedCity;

	public GridViewAdapter(ChooseCityActivity context, List<CityBean> cityList, String checkedCity) {
		this.context = context;
		this.cityList = cityList;
		this.checkedCity = checkedCity;
	}

	@Override
	public int getCount() {
		return cityList.size();
	}

	@Override
	public Object getItem(int position) {
		return cityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.gridview_item, null);
		}
		TextView tv_city_name = (TextView) convertView.findViewById(R.id.tv_city_name);
		String name = cityList.get(position).getName();
		// A null name is never highlighted, even when checkedCity is null.
		boolean checked = name != null && name.equals(checkedCity);
		tv_city_name.setText(name);
		// Both branches set background and text colour, so a recycled cell that was highlighted
		// before is reset when it shows another city.
		tv_city_name.setBackgroundResource(checked ? R.color.app_blue : android.R.color.transparent);
		tv_city_name.setTextColor(checked ? Color.WHITE : Color.DKGRAY);
		return convertView;
	}
}
