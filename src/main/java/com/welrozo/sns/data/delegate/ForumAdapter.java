/*
 * Shows a list of forums as ListView rows with the forum name, and turns a tap into a launch of
 * HupuBBSForumActivity with the forum's id, category id, name and type as the extras "post_fid",
 * "post_cid", "name" and "forum_type". Rows follow the same build-and-bind pattern as the category
 * list, with special backgrounds on the first and last rows.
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
import com.welrozo.sns.activity.HupuBBSForumActivity;
import com.welrozo.sns.data.model.HupuBBSForum;

import java.util.ArrayList;

public class ForumAdapter extends BaseAdapter {
	private ArrayList<HupuBBSForum> hupuBBSForums;
	private Context context;

	public ForumAdapter(Context context,
			ArrayList<HupuBBSForum> hupuBBSForums) {
		this.hupuBBSForums = hupuBBSForums;
		this.context = context;
	}

	public int getCount() {
		return hupuBBSForums.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public void setHupuBBSForums(ArrayList<HupuBBSForum> hupuBBSForums) {
		this.hupuBBSForums = hupuBBSForums;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled view with a tag is returned without rebinding; otherwise a fresh row is
		// inflated for this position.
		if (view == null || view.getTag() == null) {
			final HupuBBSForum forum = hupuBBSForums.get(position);
			view = LayoutInflater.from(context).inflate(R.layout.forum, null);
			TextView forumName = (TextView) view.findViewById(R.id.forum_name);
			forumName.setText(forum.getForumName());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							HupuBBSForumActivity.class);
					intent.putExtra("post_fid", forum.getForumId());
					intent.putExtra("post_cid", forum.getCategoryId());
					intent.putExtra("name", forum.getForumName());
					intent.putExtra("forum_type", forum.getForumType());
					context.startActivity(intent);
				}

			});
			// With three forums, position 0 gets forums_bg_first, position 2 gets forums_bg_last
			// and position 1 keeps the layout's own background.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.forums_bg_first);
			} else if (position == hupuBBSForums.size() - 1) {
				view.setBackgroundResource(R.drawable.forums_bg_last);
			}
		}
		return view;
	}
}
