/*
 * Turns vertical drags on a ListView into pull-to-refresh and pull-to-load-more. onTouchEvent
 * tracks the finger by raw Y. At the top it grows the header row's height, and at the bottom the
 * footer's bottom margin, each by the finger's travel divided by 1.8. On release it decides
 * whether the pull went far enough to call onRefresh or onLoadMore, then snaps the row back. The
 * caller ends each action with stopRefresh or stopLoadMore, which clear the busy flags that block
 * a second trigger.
 */
package com.welrozo.sns.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * The forum's thread list: pull down past the header to refresh, pull up past the footer to load
 * the next page. The header is row 0 and the footer the last row.
 */
public class HupuBBSListView extends ListView
{
	/**
	 * Finger travel is divided by this, so a 90 px drag moves the header or footer by 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f; // support iOS like pull

	/**
	 * -1 means no gesture is under way; it is reset on release so the next event starts from a new
	 * baseline.
	 */
	private float mLastY = -1;

	private IXListViewListener mListViewListener;

	private HupuBBSListViewHeader mHeaderView;

	private HupuBBSListViewFooter mFooterView;

	/**
	 * Height in px that a pull must pass to refresh, and the height kept while refreshing: 60 dp,
	 * so 120 px at density 2.
	 */
	private int mHeaderViewHeight;

	/**
	 * 50 dp in px; a load starts past a fifth of it, so at density 2 the trigger is 100 / 5 = 20
	 * px.
	 */
	private int PULL_LOAD_MORE_DELTA;

	private boolean mPullRefreshing = false;

	/**
	 * mEnablePullLoad gates loading as a whole; mPullLoading runs from startLoadMore to
	 * stopLoadMore and blocks another load.
	 */
	private boolean mEnablePullLoad, mPullLoading;

	public HupuBBSListView(Context context)
	{
		super(context);
		initWithContext(context);
	}

	public HupuBBSListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;
		mHeaderViewHeight = (int) (60 * density + 0.5f);
		PULL_LOAD_MORE_DELTA = (int) (50 * density + 0.5f);
		mHeaderView = new HupuBBSListViewHeader(context);
		addHeaderView(mHeaderView);
		mFooterView = new HupuBBSListViewFooter(context);
		addFooterView(mFooterView);
	}

	public void setPullLoadEnable(boolean enable)
	{
		mEnablePullLoad = enable;
		// Disabling only drops the click listener and stops state changes; the footer keeps
		// whatever hint it last showed.
		if (!mEnablePullLoad)
		{
			mFooterView.setOnClickListener(null);
		}
		else
		{
			// Enabling clears any load in progress and resets the hint, so a tap on the footer can
			// load even before any pull.
			mPullLoading = false;
			mFooterView.setState(HupuBBSListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startLoadMore();
				}
			});
		}
	}

	public void setXListViewListener(IXListViewListener listener)
	{
		mListViewListener = listener;
	}

	public void setRefreshTime(String time)
	{
		mHeaderView.setRefreshTime(time);
	}

	/**
	 * Shows the header as refreshing, for a refresh that the caller starts itself.
	 */
	public void showRefreshView()
	{
		mPullRefreshing = true;
		mHeaderView.setState(HupuBBSListViewHeader.STATE_REFRESHING);
		mHeaderView.setVisibleHeight(mHeaderViewHeight);
		setSelection(0);
	}

	public void stopRefresh()
	{
		// Does nothing unless a refresh is running, so a call that arrives while the user is
		// pulling leaves that header alone.
		if (mPullRefreshing)
		{
			mPullRefreshing = false;
			mHeaderView.setState(HupuBBSListViewHeader.STATE_NORMAL);
			mHeaderView.setVisibleHeight(0);
		}
	}

	public void stopLoadMore()
	{
		if (mPullLoading)
		{
			mPullLoading = false;
			mFooterView.setState(HupuBBSListViewFooter.STATE_NORMAL);
			mFooterView.setBottomMargin(0);
		}
	}

	private void updateHeaderHeight(float delta)
	{
		// Example at density 1, where the threshold is 60 px: a header at 50 px dragged down 36 px
		// raw grows by 20 to 70 px, which passes 60, so the state becomes ready.
		mHeaderView.setVisibleHeight((int) delta + mHeaderView.getVisibleHeight());
		if (!mPullRefreshing)
		{
			mHeaderView.setState(mHeaderView.getVisibleHeight() > mHeaderViewHeight
					? HupuBBSListViewHeader.STATE_READY : HupuBBSListViewHeader.STATE_NORMAL);
		}
		// Keeps the list pinned at the top so the growing header is not scrolled out of view.
		setSelection(0);
	}

	private void resetHeaderHeight()
	{
		// Snaps back with no animation: to full height while refreshing, else to 0.
		mHeaderView.setVisibleHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}

	private void updateFooterHeight(float delta)
	{
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading)
		{
			// Ready once the margin passes a fifth of PULL_LOAD_MORE_DELTA, for example 21 px
			// against the 20 px trigger at density 2.
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA / 5
					? HupuBBSListViewFooter.STATE_READY : HupuBBSListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void resetFooterHeight()
	{
		mFooterView.setBottomMargin(0);
	}

	private void startLoadMore()
	{
		// Set before the listener runs, so a stopLoadMore called from inside onLoadMore finds the
		// flag and resets the footer.
		mPullLoading = true;
		mFooterView.setState(HupuBBSListViewFooter.STATE_LOADING);
		if (mListViewListener != null)
		{
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// A move can arrive with no down seen, for example after the reset below; it then takes
		// its own Y as the baseline and its delta is 0.
		if (mLastY == -1)
		{
			mLastY = ev.getRawY();
		}
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// On a short list where both ends show, direction decides: down goes to the header and
			// up to the footer, unless the header is already open, which then takes every move.
			if (getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0))
			{
				// at the top of the list, the header has shown or is pulled down
				updateHeaderHeight(deltaY / OFFSET_RATIO);
			}
			else if (getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0))
			{
				// at the bottom of the list, the footer has shown or is pulled up
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			break;
		// Any other action value, such as up or cancel, ends the gesture.
		default:
			mLastY = -1; // reset
			if (getFirstVisiblePosition() == 0 && mHeaderView.getVisibleHeight() > 0)
			{
				// A refresh starts only on release past the full header height and only if none is
				// running; otherwise the header just resets.
				if (!mPullRefreshing && mHeaderView.getVisibleHeight() > mHeaderViewHeight)
				{
					mPullRefreshing = true;
					mHeaderView.setState(HupuBBSListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null)
					{
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			else if (getLastVisiblePosition() == getCount() - 1 && mFooterView.getBottomMargin() > 0)
			{
				if (mEnablePullLoad && !mPullLoading
						&& mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA / 5)
				{
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// The event is always passed on, so normal scrolling and clicks still work during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * Called on the UI thread when a released pull or a footer tap qualifies; each call is to be
	 * answered with stopRefresh or stopLoadMore.
	 */
	public static interface IXListViewListener
	{
		public void onRefresh();

		public void onLoadMore();
	}
}
