/*
 * Shows preferences from R.xml.preferences plus a "folder" entry whose title shows the stored
 * path, defaulting to the external storage root. Tapping the entry starts DirectoryPicker for a
 * result. On RESULT_OK the returned "chosenDir" becomes the title and is committed under "folder".
 */
package com.pellevan.XnSketch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.bgreco.DirectoryPicker;

public class PrefsActivity extends PreferenceActivity
{
	private static final int FOLDER_REQUEST_CODE=1;
	private Preference mFolderPicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		String path=getPreferenceManager().getSharedPreferences().getString("folder",Environment.getExternalStorageDirectory().toString());		
		mFolderPicker=new MyFolderPickerPreference(this);

		mFolderPicker.setKey("folder");
		mFolderPicker.setTitle(path);
		mFolderPicker.setSummary(R.string.folder_used);
		getPreferenceScreen().addPreference(mFolderPicker);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// This literal must equal the request code passed to startActivityForResult in onClick, or
		// picked folders are ignored.
		if (requestCode==43522432&&resultCode==Activity.RESULT_OK)
		{
			String path=(String)data.getExtras().get("chosenDir");
			mFolderPicker.setTitle(path);
			// commit writes synchronously, so the new path is stored before this returns.
			getPreferenceManager().getSharedPreferences().edit().putString("folder",path).commit();
		}
	}
	
	/**
	 * An inner class, so onClick can call the enclosing activity's startActivityForResult and the
	 * result comes back to that activity's onActivityResult.
	 */
	private class MyFolderPickerPreference extends Preference
	{
		public MyFolderPickerPreference(Context context)
		{
			super(context);
		}
		@Override
		protected void onClick()
		{
			super.onClick();
			Intent intent=new Intent(PrefsActivity.this,DirectoryPicker.class);

			// The start directory goes in as the File object itself, put as a Serializable extra,
			// not as a path string.
			intent.putExtra("startDir",Environment.getExternalStorageDirectory());
			startActivityForResult(intent,43522432);
		}
	}
}
