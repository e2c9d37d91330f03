/*
 * Lists feed entries, each showing a type label from getType and an image loaded through KJBitmap.
 * A click opens WebActivity with a "url" extra whose form depends on the entry type: types 1 and 3
 * get the login token appended as a query parameter, type 2 uses URL_Utils.Get_youhui_URL, and
 * every other type uses URL_Utils.Get_zhuanti_URL. One Intent is shared by all clicks, and its
 * "url" extra is replaced on each one.
 */
package com.tormelix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelix.Bean.FlowsItem;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.R;
import com.tormelix.activity.WebActivity;
import com.tormelix.utils.FileUtil;

import java.util.ArrayList;

import org.kymjs.kjframe.KJBitmap;

public class FlowsAdapter extends BaseAdapter {

	private Context context;

	KJBitmap kjb;
	private ArrayList<FlowsItem> recordList;
	/**
	 * Reassigned on every getView call, so it is only meaningful inside that call.
	 */
	private ViewHolder holder;
	Intent intent;

	public FlowsAdapter(Context context,
			ArrayList<FlowsItem> recordList) {
		this.recordList = recordList;
		this.context=context;
		 kjb = new KJBitmap();
		 intent=new Intent(context, WebActivity.class);
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = View.inflate(context, R.layout.flows_item, null);
			holder.tv_flow_type = (TextView) convertView
					.findViewById(R.id.tv_flow_type);
			holder.img_flows = (ImageView) convertView
					.findViewById(R.id.img_flows);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_flow_type.setText(getType(recordList.get(position).getType()));
		kjb.display(holder.img_flows, URL_Utils.Img_URL+recordList.get(position).getImg());
		// A new listener is attached on each bind so it captures the current position, not the row
		// this recycled view showed before.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(recordList.get(position).getType()==1||recordList.get(position).getType()==3){
					intent.putExtra("url", recordList.get(position).getUrl()+(recordList.get(position).getUrl().contains("?")?"&":"?")+"token="+(FileUtil.getToken(context)!=null?FileUtil.getToken(context):""));
					context.startActivity(intent);
				}else if(recordList.get(position).getType()==2){
					// The fid is turned into a string by concatenating it with "".
					intent.putExtra("url", URL_Utils.Get_youhui_URL(FileUtil.getToken(context), ""+recordList.get(position).getFid(), recordList.get(position).getUrl()));
					context.startActivity(intent);
				}else{
					intent.putExtra("url", URL_Utils.Get_zhuanti_URL(FileUtil.getToken(context), ""+recordList.get(position).getFid(), recordList.get(position).getUrl()));
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tv_flow_type;
		ImageView img_flows;
	}
	
	/**
	 * Maps types 1 to 4 to display labels; any other value falls back to the same label as type 1.
	 */
	private String  getType(int type){
		String  name ="活动";
		switch (type) {
		case 1:
			name="活动";
			break;
		case 2:
			name="优惠";
			break;
		case 3:
			name="攻略";
			break;
		case 4:
			name="专题";
			break;

		default:
			break;
		}
		return name;
	}
}
