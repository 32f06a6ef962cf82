/*
 * Shows a list of posts as ListView rows with the title and a short statistics line built from the
 * post's reply and light counts.
 */
package com.welrozo.sns.data.delegate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.data.model.HupuBBSPost;

import java.util.ArrayList;

public class PostAdapter extends BaseAdapter {
	ArrayList<HupuBBSPost> posts;
	private Context context;

	public PostAdapter(Context context, ArrayList<HupuBBSPost> posts) {
		this.posts = posts;
		this.context = context;
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setPosts(ArrayList<HupuBBSPost> posts) {
		this.posts = posts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only absent or untagged views are rebuilt; a tagged recycled row is returned as it was.
		if (convertView == null || convertView.getTag() == null) {
			final HupuBBSPost post = posts.get(position);
			convertView = LayoutInflater.from(context).inflate(R.layout.post,
					null);
			TextView postTitle = (TextView) convertView
					.findViewById(R.id.post_title);
			postTitle.setText(post.getTitle());

			TextView postInfo = (TextView) convertView
					.findViewById(R.id.postInfo);
			// The light count is prepended only when positive: 3 lights and 12 replies give "3" +
			// light string + "12" + reply string, while 0 lights give just "12" + reply string.
			String info = post.getReplies()
					+ context.getResources().getString(R.string.reply);
			if (post.getLights() > 0) {
				info = post.getLights()
						+ context.getResources().getString(R.string.light) + info;
			}
			postInfo.setText(info);
		}
		return convertView;
	}
}
