package com.garberel.etv;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

/**
 * Slides the old tab's content out and the new one in, towards the side of the index change,
 * and tells the map views that they are hidden or shown. The tab shown when the listener is set
 * is taken as the previous one; it is not told it is shown.
 */
public class AnimatedTabHostListener implements OnTabChangeListener {

	private static final int ANIMATION_TIME = 240;

	private TabHost tabHost;
	private View previousView;
	private int currentTab;

	public AnimatedTabHostListener(TabHost tabHost) {
		this.tabHost = tabHost;
		this.previousView = tabHost.getCurrentView();
		this.currentTab = tabHost.getCurrentTab();
	}

	public void onTabChanged(String tabId) {
		View currentView = tabHost.getCurrentView();
		// A higher index comes in from the right and pushes the old content to the left.
		if (tabHost.getCurrentTab() > currentTab) {
			previousView.startAnimation(slide(0.0f, -1.0f));
			currentView.startAnimation(slide(1.0f, 0.0f));
		} else {
			previousView.startAnimation(slide(0.0f, 1.0f));
			currentView.startAnimation(slide(-1.0f, 0.0f));
		}

		((ETVMapView) previousView).viewHidden();
		((ETVMapView) currentView).viewShown();

		previousView = currentView;
		currentTab = tabHost.getCurrentTab();
	}

	/**
	 * Horizontal move between two positions given in widths of the parent.
	 */
	private Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(ANIMATION_TIME);
		animation.setInterpolator(new AccelerateInterpolator());
		return animation;
	}
}
