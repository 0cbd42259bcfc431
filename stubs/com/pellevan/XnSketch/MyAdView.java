// Stand-in for the ad service: the banner is a plain placeholder view with the word "Ad",
// and the interstitial shows nothing.
package com.pellevan.XnSketch;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class MyAdView
{
	public static View createAdBanner(Activity activity, String adUnitId)
	{
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.LTGRAY);
		banner.setTextColor(Color.BLACK);
		banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
		return banner;
	}

	public static void createAdInterstitial(Activity activity, String adUnitId)
	{
	}
}
