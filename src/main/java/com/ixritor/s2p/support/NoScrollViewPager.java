/*
 * Lets a ViewPager's swiping be switched off at runtime. While the flag is set, neither touch hook
 * reaches the ViewPager, so it neither intercepts nor handles drags.
 */
package com.ixritor.s2p.support;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores swipes after setNoScroll(true); pages change only through
 * setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {
	private boolean noScroll = false;

	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoScroll(boolean noScroll) {
		this.noScroll = noScroll;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !noScroll && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false here leaves touches to the page's own children, so views inside a page
		// still get taps while swiping is off.
		return !noScroll && super.onInterceptTouchEvent(event);
	}
}
