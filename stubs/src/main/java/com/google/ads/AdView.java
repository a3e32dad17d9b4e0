/*
 * Stand-in for the ad service's banner view (an ad service is not rebuilt here): a plain empty
 * view usable in layouts that, with no ad loaded, takes no room; loading an ad does nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void loadAd(AdRequest request) {
	}
}
