/*
 * Lists coupons from recordList, binding title, a type label, amount, description and a validity
 * range to a recycled row. The type label depends only on whether type is 0. Status 0 switches the
 * row to the greyed "unable" background and grey text, while any other status uses the "able"
 * background and normal colors. Dates are rendered by one shared yyyy-MM-dd formatter.
 */
package com.tormelix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelix.Bean.Kaquan_item;
import com.tormelix.R;
import com.tormelix.activity.WebActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.kymjs.kjframe.KJBitmap;

public class KaquanAdapter extends BaseAdapter {
	private Context context;
	KJBitmap kjb;
	private ArrayList<Kaquan_item> recordList;
	private ViewHolder holder;
	Intent intent;
	/**
	 * One formatter is reused for every row; it writes year-month-day.
	 */
	SimpleDateFormat time;

	public KaquanAdapter(Context context,ArrayList<Kaquan_item> recordList) {
		this.recordList = recordList;
		this.context = context;
		kjb = new KJBitmap();
		intent = new Intent(context, WebActivity.class);
		time = new SimpleDateFormat("yyyy-MM-dd");
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Looks up child views only once per inflated row and caches them in the tag for later
		// binds.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.kaquan_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.textView15);
			holder.type = (TextView) convertView.findViewById(R.id.textView14);
			holder.money = (TextView) convertView.findViewById(R.id.textView7);
			holder.description = (TextView) convertView.findViewById(R.id.textView16);
			holder.time = (TextView) convertView.findViewById(R.id.textView17);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView7);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Kaquan_item item = recordList.get(position);
		holder.title.setText(item.getTitle());
		// Type 0 gets the first label; any other value, including unknown ones, gets the second.
		holder.type.setText(item.getType()==0?"优惠券":"代金券");
		holder.money.setText(item.getMoney());
		holder.description.setText(item.getDescription());
		// Builds "start" + separator + "end" + suffix, with both ends formatted as yyyy-MM-dd.
		holder.time.setText(time.format(item.getStarttime())+"至"+time.format(item.getEndtime())+"有效");
		holder.img.setImageResource(item.getStatus()==0?R.drawable.bg_kaquan_unable:R.drawable.bg_kaquan_able);
		// Colors are set in both branches because a recycled row would otherwise keep the previous
		// coupon's grey or normal colors.
		if(item.getStatus()==0){
			holder.type.setTextColor(context.getResources().getColor(R.color.f8f8f));
			holder.money.setTextColor(context.getResources().getColor(R.color.f8f8f));
			holder.description.setTextColor(context.getResources().getColor(R.color.f8f8f));
			holder.time.setTextColor(context.getResources().getColor(R.color.f8f8f));
		}else{
			holder.type.setTextColor(context.getResources().getColor(R.color.app_blue));
			holder.money.setTextColor(context.getResources().getColor(R.color.money_red));
			holder.description.setTextColor(context.getResources().getColor(R.color.text_dark));
			holder.time.setTextColor(context.getResources().getColor(R.color.text_mid));
		}
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView type;
		TextView money;
		TextView description;
		TextView time;
		ImageView img;
	}

}
