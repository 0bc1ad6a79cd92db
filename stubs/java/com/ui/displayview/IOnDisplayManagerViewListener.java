/*
 * Stand-in for the outside display view's listener, as PlayerActivity implements it.
 */
package com.ui.displayview;

public interface IOnDisplayManagerViewListener {
	void onTouchStart();
}
