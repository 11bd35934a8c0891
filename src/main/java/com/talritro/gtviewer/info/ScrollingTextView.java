/*
 * A TextView that starts selected, always reports itself focused and passes on only focus gains,
 * so neither view nor window focus loss reaches TextView. This keeps a marquee ellipsize, when the
 * layout sets one, scrolling without the view holding real focus.
 */
package com.talritro.gtviewer.info;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context) {
	        super(context);
	        this.setSelected(true);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        this.setSelected(true);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	    this.setSelected(true);
	}

	/**
	 * Claiming focus at all times lets TextView treat the view as focused even while another view
	 * has focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losses are dropped here and in onWindowFocusChanged, so TextView never sees the view
		// lose focus.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}
