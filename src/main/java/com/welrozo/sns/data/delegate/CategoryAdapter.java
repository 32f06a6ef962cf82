/*
 * Shows a list of forum categories as ListView rows, each an inflated layout with the category
 * name, and turns a tap into a launch of HupuBBSCategoryActivity carrying the category id as
 * "post_cid" and its name as "name". The list is held by reference, and getCount and getView both
 * read whatever list was last set.
 */
package com.welrozo.sns.data.delegate;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.activity.HupuBBSCategoryActivity;
import com.welrozo.sns.data.model.HupuBBSCategory;

import java.util.ArrayList;

public class CategoryAdapter extends BaseAdapter {
	private ArrayList<HupuBBSCategory> hupuBBSCategorys;
	private Context context;

	public CategoryAdapter(Context context,
			ArrayList<HupuBBSCategory> hupuBBSCategorys) {
		this.context = context;
		this.hupuBBSCategorys = hupuBBSCategorys;
	}

	public void setHupuBBSCategorys(ArrayList<HupuBBSCategory> hupuBBSCategorys) {
		this.hupuBBSCategorys = hupuBBSCategorys;
	}

	@Override
	public int getCount() {
		return hupuBBSCategorys.size();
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
	public View getView(int position, View convertView, ViewGroup parentView) {
		// Builds and binds a new row unless the recycled view carries a tag; a tagged row is
		// returned unchanged.
		if (convertView == null || convertView.getTag() == null) {
			final HupuBBSCategory hupuBBSCategory = hupuBBSCategorys
					.get(position);
			convertView = LayoutInflater.from(context).inflate(
					R.layout.category, null);
			TextView categoryName = (TextView) convertView
					.findViewById(R.id.category_name);
			categoryName.setText(hupuBBSCategory.getCategoryName());
			// Captures this row's category, so each tap opens the category the row was built for.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context,
							HupuBBSCategoryActivity.class);
					intent.putExtra("post_cid",
							hupuBBSCategory.getCategoryId());
					intent.putExtra("name", hupuBBSCategory.getCategoryName());
					context.startActivity(intent);
				}
			});

			// Only the ends get special backgrounds; with one category, position 0 takes the first
			// branch, so it gets forums_bg_first.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.forums_bg_first);
			} else if (position == hupuBBSCategorys.size() - 1) {
				convertView.setBackgroundResource(R.drawable.forums_bg_last);
			}
		}
		return convertView;
	}

}
