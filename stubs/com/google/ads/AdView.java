/*
 * Draws a dark grey box reading Ad, and loadAd ignores its request, unlike AdMob's AdView, which
 * fetches and shows an ad.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Google's AdMob banner (the ad service is not rebuilt here):
 * a plain view that shows where the ad is placed.
 */
public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
		setText("Ad");
	}

	public void loadAd(AdRequest request) {
	}
}
