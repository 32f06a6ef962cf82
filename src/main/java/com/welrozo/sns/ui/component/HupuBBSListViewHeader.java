/*
 * Builds the header row as an inflated container whose height is the only thing the list view
 * changes while pulling; the height starts at 0, so the row is invisible. setState swaps the arrow
 * for a progress bar and picks the hint text. The list view reads getVisibleHeight back on each
 * move to decide whether a release will refresh.
 */
package com.welrozo.sns.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrozo.sns.R;

/**
 * Header row of HupuBBSListView: the pull-down-to-refresh hint, its arrow and the refresh time.
 * States: 0 normal, 1 ready (release to refresh), 2 refreshing.
 */
public class HupuBBSListViewHeader extends LinearLayout
{
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	private TextView mHintTextView;
	private TextView mTimeTextView;
	private int mState = STATE_NORMAL;

	public HupuBBSListViewHeader(Context context)
	{
		super(context);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.hupulistview_header, null);
		// the header starts hidden, with no height
		addView(mContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// These lookups search this layout's children, which include the container added just
		// above, so they must stay after addView.
		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		mTimeTextView = (TextView) findViewById(R.id.xlistview_header_time);
	}

	public void setState(int state)
	{
		// Repeated states return early; this matters because updateHeaderHeight calls this on
		// every move event.
		if (state == mState)
			return;
		if (state == STATE_REFRESHING)
		{
			mArrowImageView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		}
		else
		{
			mArrowImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mHintTextView.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
		mState = state;
	}

	public void setRefreshTime(String time)
	{
		mTimeTextView.setText(time);
	}

	public void setVisibleHeight(int height)
	{
		// Clamped to 0, so dragging back up past the top simply closes the header.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisibleHeight()
	{
		return mContainer.getLayoutParams().height;
	}
}
