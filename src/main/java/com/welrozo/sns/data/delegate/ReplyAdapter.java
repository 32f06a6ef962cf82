/*
 * Lays out a thread page as one ListView: the main post, then a lights section and a replies
 * section, each shown only when non-empty and led by a title row. getCount and getView share the
 * same position arithmetic, driven by the current sizes of both lists. The main post body is
 * merged into an HTML asset template and shown in a WebView whose container is resized to the page
 * height, while links off the board open externally.
 */
package com.welrozo.sns.data.delegate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrozo.sns.R;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSReply;

import java.io.InputStream;
import java.util.ArrayList;

public class ReplyAdapter extends BaseAdapter {
	/**
	 * Placeholder token in the post_content.html asset that updateContent replaces with the post
	 * body.
	 */
	private final String POST_CONTENT = "##POST_CONTENT##";

	private ArrayList<HupuBBSReply> lights;
	private ArrayList<HupuBBSReply> replies;
	private HupuBBSMainPost mainPost;
	private Context context;

	public ReplyAdapter(Context context, HupuBBSMainPost mainPost,
			ArrayList<HupuBBSReply> lights, ArrayList<HupuBBSReply> replies) {
		this.context = context;
		this.mainPost = mainPost;
		this.lights = lights;
		this.replies = replies;
	}

	public void setMainPost(HupuBBSMainPost mainPost) {
		this.mainPost = mainPost;
	}

	public void setReplies(ArrayList<HupuBBSReply> replies) {
		this.replies = replies;
	}

	public void setLights(ArrayList<HupuBBSReply> lights) {
		this.lights = lights;
	}

	@Override
	public int getCount() {
		// One main-post row, plus a title row and one row per entry for each non-empty section: 2
		// lights and 3 replies give 1 + 3 + 4 = 8.
		int count = 1;
		if (lights.size() != 0)
			count += lights.size() + 1;
		if (replies.size() != 0)
			count += replies.size() + 1;
		return count;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null || convertView.getTag() == null) {
			if (position == 0) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.post_info, null);
				TextView title = (TextView) convertView
						.findViewById(R.id.post_title);
				TextView outline = (TextView) convertView
						.findViewById(R.id.post_outline);
				TextView uname = (TextView) convertView
						.findViewById(R.id.post_uname);
				TextView info = (TextView) convertView
						.findViewById(R.id.post_info);
				// Each count is appended only when non-zero, in light, reply, recommended order; 0
				// lights, 5 replies and 2 recs give "5" + reply string + "2" + recommended string.
				String outlineValue = "";
				title.setText(mainPost.getSubject());
				if (mainPost.getLights() != 0) {
					outlineValue += mainPost.getLights()
							+ context.getResources().getString(R.string.light);
				}
				if (mainPost.getReplies() != 0) {
					outlineValue += mainPost.getReplies()
							+ context.getResources().getString(R.string.reply);
				}
				if (mainPost.getRecs() != 0) {
					outlineValue += mainPost.getRecs()
							+ context.getResources().getString(R.string.recommended);
				}
				outline.setText(outlineValue);
				uname.setText(mainPost.getUsername());
				info.setText(mainPost.getDate(mainPost.getPostDate()) + "   楼主");

				showContentByWebView(mainPost.getContent(),
						(WebView) convertView.findViewById(R.id.post_content),
						(LinearLayout) convertView.findViewById(R.id.webview_con));
			} else if (lights.size() != 0 && position <= lights.size() + 1) {
				// The lights section spans positions 1 to lights.size() + 1: position 1 is its
				// title, and position p shows lights.get(p - 2) labelled as floor p - 1.
				if (position == 1) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.list_title, null);
					((TextView) convertView.findViewById(R.id.list_title))
							.setText(R.string.lights);
				} else {
					HupuBBSReply light = lights.get(position - 2);
					convertView = LayoutInflater.from(context).inflate(
							R.layout.reply, null);
					((TextView) convertView.findViewById(R.id.uname))
							.setText(light.getAuthor());
					((TextView) convertView.findViewById(R.id.light_num))
							.setText("亮了(" + light.getLights() + ")");
					((TextView) convertView.findViewById(R.id.position))
							.setText((position - 1) + "楼");
					((TextView) convertView.findViewById(R.id.content))
							.setText(light.getContent());
				}
			} else if (replies.size() != 0
					&& position >= getCount() - replies.size() - 1) {
				// The replies title sits at getCount() - replies.size() - 1; with 2 lights and 3
				// replies that is 8 - 3 - 1 = 4, putting replies at positions 5 to 7.
				if (position == getCount() - replies.size() - 1) {
					convertView = LayoutInflater.from(context).inflate(
							R.layout.list_title, null);
					((TextView) convertView.findViewById(R.id.list_title))
							.setText(R.string.all_replies);
				} else {
					// Maps the position to an index counted back from the end: position 5 of 8
					// with 3 replies gives 3 + 5 - 8 = 0, shown as floor 1.
					int replyIndex = replies.size() + position - getCount();
					final HupuBBSReply reply = replies.get(replyIndex);
					convertView = LayoutInflater.from(context).inflate(
							R.layout.reply, null);
					// Returns false so the touch is not consumed; only the finger-up event is
					// passed to showOptionsMenu.
					convertView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_UP) {
								showOptionsMenu(event);
							}
							return false;
						}
					});

					TextView uname = (TextView) convertView
							.findViewById(R.id.uname);
					uname.setText(reply.getAuthor());
					TextView light_num = (TextView) convertView
							.findViewById(R.id.light_num);
					light_num.setText("亮了(" + reply.getLights() + ")");
					TextView floor = (TextView) convertView
							.findViewById(R.id.position);
					floor.setText((replyIndex + 1) + "楼");
					TextView content = (TextView) convertView
							.findViewById(R.id.content);
					content.setText(reply.getContent());
				}
			}
		}
		return convertView;
	}

	private void showContentByWebView(String content,final WebView webView, final LinearLayout layout) {
		// Settings and the client are installed before updateContent loads the page, so they apply
		// to that load.
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PostWebViewClient());

		updateContent(content, webView);
		ViewTreeObserver vto = webView.getViewTreeObserver();
		// Size the container to the web view once it has been measured
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				// A zero height means the web view has not been measured yet, so the container is
				// left alone; returning true lets every draw proceed.
				if(webView.getMeasuredHeight() != 0){
					ViewGroup.LayoutParams params = webView.getLayoutParams();
					params.height = webView.getMeasuredHeight();
					layout.setLayoutParams(params);
				}
				return true;
			};
		});
	}

	private class PostWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// Returning true for every URL keeps the web view from navigating itself; URLs outside
			// the board prefix go to an ACTION_VIEW intent, and board URLs are simply dropped.
			if (!url.startsWith("http://bbs.board.example/")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}

	private void showOptionsMenu(MotionEvent event) {
	}

	private void updateContent(String content, WebView webView) {
		try {
			// The whole asset is read with one read call sized by available(), then decoded as
			// UTF-8 before the placeholder is replaced.
			InputStream is = context.getAssets().open("post_content.html");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			String htmlString = new String(buffer, "UTF-8");
			htmlString = htmlString.replace(POST_CONTENT, content);
			// base64, so that % and # in the post stay text
			webView.loadData(Base64.encodeToString(htmlString.getBytes("UTF-8"), Base64.DEFAULT),
					"text/html; charset=utf-8", "base64");
		} catch (Exception e) {
		}
	}
}
