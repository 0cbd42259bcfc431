/*
 * Gathers small helpers the screens share: an OK-only message box, date-named JPEG files and their
 * file URIs inside a chosen folder, and the handling of the settings and support menu items.
 * processMenu reports whether it consumed the item, so callers handle any other item themselves. A
 * support request that no mail app can take ends in a message rather than an exception.
 */
package com.pellevan.XnSketchBase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import com.pellevan.XnSketch.PrefsActivity;
import com.pellevan.XnSketch.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Helper
{
	/**
	 * The only type getOutputMediaFile names; it is passed in by callers of the two file methods.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	public static void showMessage(Context context, String message)
	{
		new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * A new file named from the current date and time in folder, which is created when missing.
	 * Only pictures (type 1) are named; any other type gives null.
	 */
	public static File getOutputMediaFile(String folder, int type)
	{
		File dir = new File(folder);
		// The folder is created before the type check, so even a rejected type leaves the folder
		// in place.
		if (!dir.exists())
			dir.mkdirs();
		if (type != MEDIA_TYPE_IMAGE)
			return null;
		// Locale.US keeps the timestamp in ASCII digits whatever the device language. The name is
		// IMG_, then eight date digits, an underscore, six time digits and .jpg, so two calls
		// within the same second give the same name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return new File(dir, "IMG_" + timeStamp + ".jpg");
	}

	public static Uri getOutputMediaFileUri(String folder, int type)
	{
		return Uri.fromFile(getOutputMediaFile(folder, type));
	}

	public static boolean processMenu(Activity activity, MenuItem item)
	{
		// Without an explicit subject, a support mail is titled with the application's label as
		// the package manager loads it.
		return processMenu(activity, item, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
	}

	/**
	 * Handles the items of R.menu.option_menu that open something: settings and support.
	 */
	public static boolean processMenu(Activity activity, MenuItem item, String subject)
	{
		// Returns true for settings and support so the caller stops there, and false for any other
		// item so the caller's own menu handling goes on.
		int id = item.getItemId();
		if (id == R.id.settings)
		{
			activity.startActivity(new Intent(activity, PrefsActivity.class));
			return true;
		}
		if (id == R.id.support)
		{
			// A bare mailto: URI with ACTION_SENDTO is matched by mail apps; the recipient is left
			// for the user to fill in.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			try
			{
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// With no mail app installed, a message box replaces the crash that startActivity
				// would otherwise cause; the item still counts as handled.
				showMessage(activity, "No mail app found!");
			}
			return true;
		}
		return false;
	}
}
