/*
 * Stand-in for the outside multi-picture display view that PlayerActivity (the older, unused
 * live view) drives: it keeps its settings, reports touches to its listener and clears its
 * picture. It is not a renderer.
 */
package com.ui.displayview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class xDisplayManagerView extends FrameLayout {
	private int layout;
	private int displayNum;
	private boolean exclusive;
	private IOnDisplayManagerViewListener listener;
	private final Display display = new Display();

	public class Display {
		public void clear() {
			removeAllViews();
		}
	}

	public xDisplayManagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public void setDisplayNum(int displayNum) {
		this.displayNum = displayNum;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public void setOnDisplayManagerViewListener(IOnDisplayManagerViewListener listener) {
		this.listener = listener;
	}

	public Display currentDisplay() {
		return display;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			listener.onTouchStart();
		}
		return true;
	}
}
