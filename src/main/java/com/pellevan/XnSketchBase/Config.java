/*
 * Holds the app-wide pro flag and builds the store address of the pro edition from this app's own
 * package name.
 */
package com.pellevan.XnSketchBase;

import android.content.Context;
import android.net.Uri;

public class Config
{
	/**
	 * The purchase state, false at start; the screens read the stored "inapp" flag into it.
	 */
	public static boolean isPro = false;

	/**
	 * The store page of the pro edition, whose package is this app's with "Pro" appended.
	 */
	public static Uri marketLinkForPro(Context context)
	{
		return Uri.parse("market://details?id=" + context.getPackageName() + "Pro");
	}
}
