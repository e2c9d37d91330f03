/*
 * Shows a city picker as exactly two groups: position 0 holds a single "located city" entry built
 * from MainActivity.desc_city, and position 1 holds the full areainfoList. Each group inflates its
 * own title-plus-GridView layout and gets a fresh GridViewAdapter that is told which city is
 * currently checked. Tapping a city saves its name through FileUtil.savecity, hands the name and
 * its index back in a result Intent, and finishes the owning ChooseCityActivity.
 */
package com.tormelix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelix.Bean.CityBean;
import com.tormelix.R;
import com.tormelix.activity.ChooseCityActivity;
import com.tormelix.activity.MainActivity;
import com.tormelix.utils.DisplayUtil;
import com.tormelix.utils.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class AreaInfoAdapter extends BaseAdapter {
	ArrayList<CityBean> areainfoList;
	ArrayList<String> groupTitleList;
	ArrayList<String> groupPositionList;
	String checked_city_hotel;
	/**
	 * Typed as ChooseCityActivity rather than Context because the click handler calls setResult
	 * and finish on it.
	 */
	ChooseCityActivity context;
	String groupletter = "";
	String currentPositionCity = "北京";
	boolean isTicket = false;
	boolean isSearch = false;
	String checked_city_to;
	String checked_city_from;
	/**
	 * Stays null unless the constructor receives a non-null hotel city; the same value is passed
	 * to the grid adapters of both groups.
	 */
	String checked_city=null;
	/**
	 * Height in dp, overwritten on every getView call before it is converted to pixels for the
	 * grid.
	 */
	int groupHeight=0;

	public AreaInfoAdapter(ChooseCityActivity context,ArrayList<CityBean> areainfoList, String checked_city_hotel) {
		this.context = context;
		this.areainfoList = areainfoList;
		if (checked_city_hotel != null) {
			this.checked_city_hotel = checked_city_hotel;
			checked_city = this.checked_city_hotel;
		}
		
		groupTitleList = new ArrayList<>();
		groupPositionList = new ArrayList<>();
	}

	@Override
	public int getCount() {
		// Fixed at two groups, whatever the size of areainfoList.
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return areainfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No convertView reuse: every call inflates a new layout, so each group always gets a new
		// grid adapter and click listener.
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.choose_city_gridview, null);
		BaseAdapter adapter;
		// the list backing the grid shown in this group
		List<CityBean> cityList;
		if(position==1){
			((TextView) view.findViewById(R.id.tv_group_title)).setText("切换城市");
			// The full list gets a fixed 400 dp grid height, whatever the number of cities.
			groupHeight=400;
			adapter= new GridViewAdapter(context,areainfoList,checked_city);
			cityList = areainfoList;
		}else{
			((TextView) view.findViewById(R.id.tv_group_title)).setText("定位城市");
			// 60 dp is enough for the single-entry located-city row.
			groupHeight=60;
			ArrayList<CityBean> city = new ArrayList<CityBean>();
			city.add(new CityBean(MainActivity.desc_city,1));
			adapter= new GridViewAdapter(context,city,checked_city);
			cityList = city;
		}
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(context, groupHeight)));
		gridView.setAdapter(adapter);
		// The listener captures this list, so a click index refers to the tapped group's own list;
		// for example, the third cell of group 1 resolves to areainfoList.get(2).
		final List<CityBean> areainfos_final = cityList;
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_KEY_CHOOSE_CITY",
						areainfos_final.get(position).getName());
				// The index within the tapped group only, so the located-city entry always reports
				// 0.
				intent.putExtra("position", position);
					
					FileUtil.savecity(context, areainfos_final.get(position).getName());
				
				// The result must be set before finish so the calling activity receives it.
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();
			}
		});
		return view;
	}
}
