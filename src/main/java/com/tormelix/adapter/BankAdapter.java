/*
 * Feeds a grid of banks, one Bank_GridItem per entry of banklist. Each cell shows the bank name
 * and an image loaded from URL_Utils.Img_URL plus the item's image path. Its checked state is read
 * from the static BankActivity.mSelectMap, so selection lives outside the adapter and survives
 * view recycling.
 */
package com.tormelix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.tormelix.Bean.BankItem;
import com.tormelix.Bean.URL_Utils;
import com.tormelix.activity.BankActivity;
import com.tormelix.views.Bank_GridItem;

import java.util.ArrayList;

public class BankAdapter extends BaseAdapter {
	private Context context;
	ArrayList<BankItem> banklist;

	public BankAdapter(Context context,ArrayList<BankItem> banklist) {
		this.context = context;
		this.banklist = banklist;
	}

	@Override
	public int getCount() {
		return banklist.size();
	}

	@Override
	public Object getItem(int position) {
		return banklist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Bank_GridItem item;
		// Cells are recycled: a new Bank_GridItem is created only when the grid has none to reuse.
		if (convertView == null) {
			item = new Bank_GridItem(context);
			// Makes the cell fill the space the grid allots it.
			item.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			convertView = item;
		}else{
			item = (Bank_GridItem) convertView;
		}
		
		item.setTextStr(banklist.get(position).getName());
		item.setImgUrl(URL_Utils.Img_URL+banklist.get(position).getImg());
		// Re-evaluated on every bind, so a recycled cell never keeps the previous bank's check
		// mark; the id is boxed so contains compares by value.
		item.setChecked(BankActivity.mSelectMap.contains(Integer.valueOf(banklist.get(position).getId())));
		return convertView;
	}

}
