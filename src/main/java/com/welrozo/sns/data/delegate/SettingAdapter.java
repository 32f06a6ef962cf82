/*
 * Adapts a list of HupuBBSSettings to a ListView, one row per entry, with each row showing only
 * the entry's name in the setting layout's setting_name text view. The list is kept by reference,
 * so getCount follows any later change to it, though the view still needs notifyDataSetChanged to
 * redraw.
 */
package com.welrozo.sns.data.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.data.model.HupuBBSSettings;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
	private ArrayList<HupuBBSSettings> settings;
	private Context context;

	public SettingAdapter(Context context, ArrayList<HupuBBSSettings> settings) {
		this.context = context;
		this.settings = settings;
	}

	@Override
	public int getCount() {
		return settings.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is rebound; a new row is inflated
		// only when the list has none to give.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.setting, null);
		}
		TextView settingName = (TextView) convertView.findViewById(R.id.setting_name);
		settingName.setText(settings.get(position).getName());
		return convertView;
	}
}
