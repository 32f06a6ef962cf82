/*
 * Passes every size change of this layout to a single listener after the layout's own handling. A
 * caller can compare h with oldh to tell whether the window shrank or grew, as when a soft
 * keyboard opens or closes.
 */
package com.welrozo.sns.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout that reports its size changes, so that the soft keyboard showing or hiding can be
 * told from the height.
 */
public class HupuResizeLayout extends LinearLayout
{
	private OnResizeListener mListener;

	public HupuResizeLayout(Context context)
	{
		super(context);
	}

	public HupuResizeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null)
		{
			mListener.OnResize(w, h, oldw, oldh);
		}
	}

	public static interface OnResizeListener
	{
		public void OnResize(int w, int h, int oldw, int oldh);
	}
}
