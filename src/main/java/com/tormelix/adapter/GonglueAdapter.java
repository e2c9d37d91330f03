/*
 * Binds a list of Gonglue_item to gonglue_item rows: each row shows the title and loads its image
 * from URL_Utils.Img_URL plus the item's img through one shared KJBitmap. Tapping a row starts
 * WebActivity with the item's url, with the saved login token added as a query parameter. Rows are
 * recycled through a ViewHolder kept in the view's tag. The list is held by reference, so the
 * adapter reads whatever the caller's list holds at each call.
 */
package com.tormelix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelix.Bean.Gonglue_item;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.activity.WebActivity;
import com.tormelix.utils.FileUtil;

import java.util.ArrayList;

import org.kymjs.kjframe.KJBitmap;

/**
 * 攻略列表, 点击打开攻略页面
 */
public class GonglueAdapter extends BaseAdapter {
	private Context context;
	KJBitmap kjb;
	private ArrayList<Gonglue_item> recordList;
	/**
	 * Points at the holder of the row bound last; it is reassigned on every getView call and
	 * carries nothing from one row to the next.
	 */
	private ViewHolder holder;

	public GonglueAdapter(Context context, ArrayList<Gonglue_item> recordList) {
		this.context = context;
		this.recordList = recordList;
		kjb = new KJBitmap();
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.gonglue_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.tv_gonglue_title);
			holder.img = (ImageView) convertView.findViewById(R.id.img_gonglue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Gonglue_item item = recordList.get(position);
		holder.title.setText(item.getTitle());
		kjb.display(holder.img, URL_Utils.Img_URL + item.getImg());
		// A new listener is set on every bind, so a recycled row opens the item it shows now and
		// not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, WebActivity.class);
				// Appends with & when the url already has a query and with ? otherwise, e.g.
				// page.html?id=3 becomes page.html?id=3&token=abc. The token is read at tap time,
				// so it is empty when logged out.
				intent.putExtra("url", item.getUrl() + (item.getUrl().contains("?") ? "&" : "?")
						+ "token=" + FileUtil.getToken(context));
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView title;
		ImageView img;
	}
}
