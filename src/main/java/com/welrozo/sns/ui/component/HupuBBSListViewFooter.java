/*
 * Draws the footer row as a content block inside this layout and switches it between a hint text
 * and a progress bar by state. The list view reveals the row by growing the content's bottom
 * margin and reads that margin back to measure the pull, so the margin is the footer's only scroll
 * state.
 */
package com.welrozo.sns.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrozo.sns.R;

/**
 * Footer row of HupuBBSListView and of HupuWebView: the pull-up-to-load-more hint.
 * States: 0 normal, 1 ready (release to load), 2 loading.
 */
public class HupuBBSListViewFooter extends LinearLayout
{
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	private RelativeLayout mContentView;
	private ProgressBar mProgressBar;
	private TextView mHintView;

	public HupuBBSListViewFooter(Context context)
	{
		super(context);
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.hupulistview_footer, null);
		addView(moreView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mContentView = (RelativeLayout) moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = (ProgressBar) moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	public void setState(int state)
	{
		// Any value other than loading shows the hint, and only STATE_READY picks the ready text,
		// so an unknown number shows the normal text. No current state is kept, so every call
		// rebinds the views.
		if (state == STATE_LOADING)
		{
			mHintView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintView.setVisibility(View.VISIBLE);
			mHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	/**
	 * Sets the height of the footer's content; 0 hides it.
	 */
	public void setHeight(int height)
	{
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.height = height;
		mContentView.setLayoutParams(lp);
	}

	public void setBottomMargin(int height)
	{
		// A negative margin is dropped rather than clamped, so the previous margin stays when a
		// push down would take it below 0.
		if (height < 0)
			return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin()
	{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		return lp.bottomMargin;
	}
}
