/*
 * Wraps a WebView in a vertical layout with a header above it and, below it, an ad strip and a
 * pull-up load-more footer. Touches on the web view are forwarded to onTouchEvent, which tracks
 * finger movement. When the page is at its bottom and the user drags up, the footer grows and arms
 * itself past a threshold. On release it either starts loading and calls the listener's
 * onLoadMore, or collapses. The caller must call stopLoadMore when loading ends, and
 * setPullLoadEnable decides whether a release can start a load.
 */
package com.welrozo.sns.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.welrozo.sns.R;

public class HupuWebView extends LinearLayout
{
	private WebView webView;

	private HupuBBSListViewFooter mFooterView;

	private HupuBBSListViewHeader mHeaderView;

	private RelativeLayout mFooterViewContent;

	private Scroller mScroller;

	/**
	 * Footer height in pixels at which a pull arms loading: 50dp rounded, e.g. 100 at density 2.0.
	 * Being static, it is set by the most recently constructed instance.
	 */
	private static int PULL_LOAD_MORE_DELTA;

	/**
	 * The value -1 means no touch is being tracked; it is set by the first event and reset on
	 * release.
	 */
	private float mLastY = -1;
	/**
	 * Drag distance is divided by this, so a 36-pixel finger move changes the footer by 20 pixels.
	 */
	private static final float OFFSET_RATIO = 1.8f; // support iOS like pull
													// feature.

	private static final int SCROLL_DURATION = 400; // scroll back duration
	/**
	 * mPullLoading is true from startLoadMore until stopLoadMore, and while it is set the footer
	 * state is not re-armed.
	 */
	private boolean mEnablePullLoad, mPullLoading;

	private HupuWebViewListener mWebViewListener;
	
	private LinearLayout adBanner;
	
	public HupuWebView(Context context)
	{
		super(context);
		initWithContext(context);
	}

	public HupuWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context)
	{
		PULL_LOAD_MORE_DELTA = (int) (50 * context.getResources()
				.getDisplayMetrics().density + 0.5f);

		mScroller = new Scroller(context, new DecelerateInterpolator());
		this.setOrientation(LinearLayout.VERTICAL);
		
		webView = new WebView(context);
		// Returning false leaves the web view free to scroll normally while this layout also sees
		// every event.
		webView.setOnTouchListener(new OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				onTouchEvent(event);
				
				return false;
			}
		});
		
		mHeaderView = new HupuBBSListViewHeader(context);
		addView(mHeaderView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Height 0 with weight 1 gives the web view all the space not used by the header, ad strip
		// and footer.
		addView(webView,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0,1));

		mFooterView = new HupuBBSListViewFooter(context);
		mFooterViewContent = (RelativeLayout) mFooterView
				.findViewById(R.id.xlistview_footer_content);
		
		// The ad strip sits between the web view and the footer and stays hidden until an upward
		// drag at the bottom of the page.
		adBanner = new LinearLayout(context);
		adBanner.setVisibility(GONE);
		addFooterView(adBanner);
		addFooterView(mFooterView);
		
		// The footer starts collapsed and grows only while the user pulls up at the bottom of the
		// page.
		mFooterView.setHeight(0);
	}
	
	public LinearLayout getAdBanner()
	{
		return adBanner;
	}

	private void addFooterView(View view)
	{
		addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * A width spec is built from a zero parent size; only a positive fixed height is measured
	 * EXACTLY, while WRAP_CONTENT or MATCH_PARENT is measured UNSPECIFIED.
	 */
	private void measureView(View child)
	{
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
		{
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0)
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		}
		else
		{
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			mFooterView.setBottomMargin(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	public WebView getWebView()
	{
		return webView;
	}

	public void setPullLoadEnable(boolean enable)
	{
		mEnablePullLoad = enable;
		// When disabled, the footer content is hidden but still takes its space, and taps on it do
		// nothing.
		if (!mEnablePullLoad)
		{
			mFooterViewContent.setVisibility(View.INVISIBLE);
			mFooterView.setOnClickListener(null);
		}
		else
		{
			mPullLoading = false;
			mFooterViewContent.setVisibility(View.VISIBLE);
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

	public void stopLoadMore()
	{
		// Has no effect unless a load is in progress, so repeated calls change nothing.
		if (mPullLoading == true)
		{
			mPullLoading = false;

			mFooterView.setState(HupuBBSListViewFooter.STATE_NORMAL);
			mFooterView.setHeight(0);
			mFooterView.setBottomMargin(0);

		}
	}

	/**
	 * Height 40 with delta 20 gives 60, which is below a threshold of 100, so only the height
	 * changes. Once the height reaches the threshold, further pull goes into the bottom margin,
	 * and a margin over PULL_LOAD_MORE_DELTA / 5 (20 here) shows the ready state.
	 */
	private void updateFooterHeight(float delta)
	{
		int mHeight = mFooterView.getHeight() + (int) delta;

		if (mHeight < PULL_LOAD_MORE_DELTA && mHeight >= 0)
		{
			mFooterView.setHeight(mHeight);

		}
		else
		{
			if (mFooterView.getHeight() < PULL_LOAD_MORE_DELTA)
				mFooterView.setHeight(PULL_LOAD_MORE_DELTA);

			if (mFooterView.getHeight() >= PULL_LOAD_MORE_DELTA)
			{
				int height = mFooterView.getBottomMargin() + (int) delta;
				// The state is left alone while loading so that the loading indicator is not
				// overwritten.
				if (mEnablePullLoad && !mPullLoading)
				{
					if (height > PULL_LOAD_MORE_DELTA / 5)
					{
						mFooterView.setState(HupuBBSListViewFooter.STATE_READY);
					}
					else
					{
						mFooterView
								.setState(HupuBBSListViewFooter.STATE_NORMAL);
					}
				}
				mFooterView.setBottomMargin(height);
			}
		}
	}

	/**
	 * On release, a footer pulled to the threshold height with enough margin is held at threshold
	 * height; anything less is collapsed to zero height and margin.
	 */
	private void resetFooterHeight()
	{
		int bottomMargin = mFooterView.getBottomMargin();
		int mHeight = mFooterView.getHeight();
		if (mHeight >= PULL_LOAD_MORE_DELTA
				&& bottomMargin >= PULL_LOAD_MORE_DELTA / 5)
		{
			mFooterView.setHeight(PULL_LOAD_MORE_DELTA);
			measureView(webView);
			bottomMargin = mFooterView.getBottomMargin();

		}
		else
		{
			mFooterView.setHeight(0);
			mFooterView.setBottomMargin(0);
		}
	}
	
	public void scrollToLastReply()
	{
		// Content 2000 at scale 1.5 in an 800-pixel-high view scrolls to 3000 - 800 = 2200.
		webView.scrollTo(
				 webView.getScrollX(),
				// getContentHeight需要乘上当前的scale才能得到真实的像素值
				(int) (webView.getContentHeight() * webView.getScale() - webView.getHeight())
		);
	}
	
	public void scrollToFirstReply()
	{
		webView.scrollTo(webView.getScrollX(), 0);
	}

	public void setOnHupuWebViewListener(HupuWebViewListener webViewListener)
	{
		mWebViewListener = webViewListener;
	}

	private void startLoadMore()
	{
		mPullLoading = true;
		mFooterView.setState(HupuBBSListViewFooter.STATE_LOADING);
		if (mWebViewListener != null)
		{
			mWebViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Seeds the position when no earlier event was tracked, so a first MOVE yields a delta of
		// zero rather than one measured from -1.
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
			// A positive delta is a downward finger move, which hides the ad strip; an upward move
			// at the bottom of the page shows it again.
			if (deltaY > 0)
			{
				adBanner.setVisibility(GONE);
			}
			else
			{
				if(adBanner.getVisibility() == GONE && needHandler())
					adBanner.setVisibility(VISIBLE);
			}
			if (needHandler()
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0))
			{
				// at the bottom of the page, footer has shown or pull up.
				updateFooterHeight(-deltaY / OFFSET_RATIO);
			}
			else if (deltaY > 0 && mFooterView.getHeight() > 0)
			{
				// Pulling down while the footer is open shrinks it first, and the event then skips
				// the superclass handler.
				updateFooterHeight(-deltaY / OFFSET_RATIO);
				return false;
			}
			break;
		default:
			mLastY = -1; // reset
			// Release or cancel: loading starts only if pull-load is enabled and both height and
			// margin passed the threshold, e.g. height 100 and margin 25 with a threshold of 100;
			// otherwise a full-height footer is collapsed.
			if (mEnablePullLoad
					&& mFooterView.getHeight() >= PULL_LOAD_MORE_DELTA
					&& mFooterView.getBottomMargin() >= PULL_LOAD_MORE_DELTA / 5)
			{
				startLoadMore();
			}
			else if (mFooterView.getHeight() >= PULL_LOAD_MORE_DELTA)
			{
				mFooterView.setHeight(0);
			}
			// Runs after startLoadMore too, which keeps an armed footer at threshold height while
			// loading.
			resetFooterHeight();
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 判断是否到达页面底部
	 * 
	 * @return 是否已滚动到底部
	 */
	private boolean needHandler()
	{
		// 减去5个像素作为参照点
		return webView.getScrollY() >= ((webView.getContentHeight()
				* webView.getScale()) - (getHeight() - mFooterView.getHeight()) - 5);
	}

	/**
	 * Implemented by the screen that hosts the view; onLoadMore is called from startLoadMore, on
	 * the release or footer tap that triggers loading.
	 */
	public static interface HupuWebViewListener
	{
		public void onLoadMore();
	}
}
