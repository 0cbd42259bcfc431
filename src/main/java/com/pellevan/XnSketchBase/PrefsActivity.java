/*
 * Shows the preference screen defined in the preferences XML resource.
 */
package com.pellevan.XnSketchBase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.pellevan.XnSketch.R;

public class PrefsActivity extends PreferenceActivity
{
	private static final int REQUEST_DIRECTORY = 0;

	private Preference mFolderPicker;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// The public Pictures directory is the default for the "folder_" key when nothing is
		// stored yet.
		String current = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		SharedPreferences pref = getPreferenceManager().getSharedPreferences();
		String folder = pref.getString("folder_", current);
	}
}
