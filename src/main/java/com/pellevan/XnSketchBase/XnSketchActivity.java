/*
 * Serves as the start screen: it gets a picture from the system photo picker, the camera or an
 * incoming view/share intent, checks that it decodes as an image, and opens the viewer activity
 * returned by getViewClass with it. On the camera path, createImageFile makes the target file and
 * keeps its path in mCurrentPhotoPath; onPause saves that path to default preferences so
 * onActivityResult can still find it if the activity is recreated. mActivityEnded stops onStart
 * from opening the viewer again for the same intent and is kept in saved state. The pro flag, read
 * from preferences or set by a promo code, decides whether the ad banner and purchase button
 * appear. A native library is loaded in a static block to back invokeEffect.
 */
package com.pellevan.XnSketchBase;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellevan.XnSketch.MyAdView;
import com.pellevan.XnSketch.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Subclasses can override getViewClass to send every picked, captured or shared image to a
 * different viewer activity.
 */
public class XnSketchActivity extends AppCompatActivity
{
	/**
	 * Taken from a retained Params in onCreate or from saved state; only read by getPath in the
	 * camera branch of onActivityResult.
	 */
	private Uri mCaptureUri = null;

	/**
	 * Absolute path of the last file made for the camera; it is an empty string when preferences
	 * hold no saved path.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Set to true once a viewer has been launched or has returned, so onStart does not act on the
	 * launching intent a second time.
	 */
	private boolean mActivityEnded = false;
	/**
	 * Banner added to adLayout; it stays null in pro mode or when creation returns null, and
	 * enablePromoCode detaches it.
	 */
	private View mAdView = null;

	private static final String FRAGMENT_DIALOG = "dialog";
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	private static final int VIEW_ACTIVITY_REQUEST_CODE = 4;
	/**
	 * onActivityResult ignores results that carry this code.
	 */
	protected static final int INAPP_ACTIVITY_REQUEST_CODE = 5;
	private ActivityResultLauncher<PickVisualMediaRequest> mPickMedia;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Holder read back through getLastNonConfigurationInstance in onCreate to carry mCaptureUri
	 * across a configuration change.
	 */
	class Params
	{
		public Uri mCaptureUri;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate so that the views inflated afterwards use
		// it.
		setTheme(R.style.Theme_Myapp);
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setCustomView(R.layout.main_top_menu);
			getSupportActionBar().setDisplayShowCustomEnabled(true    );
			getSupportActionBar().setSubtitle(null);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.back_top_menu));
		}

		this.setContentView(R.layout.main);

		View rootView = findViewById(android.R.id.content);
		// Only the top and bottom padding follow the system bars; the existing left and right
		// padding are kept as they are.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
			// Get the insets for the status bar and navigation bar
			Insets systemBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

			// Add padding to avoid overlapping with the status bar and navigation bar
			v.setPadding(v.getPaddingLeft(), systemBar.top, v.getPaddingRight(), systemBar.bottom);

			// Return the insets (optional: depends on use case)
			return WindowInsetsCompat.CONSUMED;
		});

		// The instanceof check yields null both when nothing was retained and when the retained
		// object is not a Params.
		Params pp = ((getLastNonConfigurationInstance() instanceof Params) ? ((Params)getLastNonConfigurationInstance()) : null);
		if (pp != null)
			mCaptureUri = pp.mCaptureUri;
		// The viewer is started once for the intent that opened this screen, also across a rotation.
		if (savedInstanceState != null)
			mActivityEnded = savedInstanceState.getBoolean("activityEnded");

		// Config.isPro can already be true from an earlier instance in the same process; otherwise
		// it is read from the same key that enablePromoCode writes.
		if (!Config.isPro)
		{
			SharedPreferences inAppPrefs = getSharedPreferences("user_pref2", MODE_PRIVATE);
			Config.isPro = inAppPrefs.getBoolean("inapp", false);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the camera file path saved in onPause, so a capture result can still be matched
		// to its file after the process was recreated.
		mCurrentPhotoPath = prefs.getString("photo_path","");
		Log.d("Xn", "## create "+ mCurrentPhotoPath);

		AppturboTools.checkAppturbo(this);

		if (Config.isPro)
		{
			if (findViewById(R.id.buttonPurchase) != null)
				findViewById(R.id.buttonPurchase).setVisibility(View.GONE);
			if (findViewById(R.id.buttonPromo) != null)
				findViewById(R.id.buttonPromo).setVisibility(View.GONE);
		}
		else
		{
			mAdView = MyAdView.createAdBanner(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			if (mAdView != null)
				((LinearLayout)findViewById(R.id.adLayout)).addView(mAdView);

			if (findViewById(R.id.buttonPurchase) != null)
			{
				findViewById(R.id.buttonPurchase).setOnClickListener(v ->
				{
					try
					{
						// Opens the store page for the pro version; if no app can handle the
						// intent, the exception is swallowed and nothing happens.
						startActivityForResult((new Intent(Intent.ACTION_VIEW)).setData(Config.marketLinkForPro(XnSketchActivity.this)), INAPP_ACTIVITY_REQUEST_CODE);
					}
					catch (Exception ignore)
					{
					}
				});
			}
		}

		if (findViewById(R.id.buttonPromo) != null)
		{
			findViewById(R.id.buttonPromo).setOnClickListener(v ->
			{
				promoCode();
			});
		}

		// The launcher must be registered here, before the activity is started; the callback gets
		// null when the user cancels, and then nothing happens.
		mPickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
			if (uri != null)
			{
				Log.d("PhotoPicker", "Selected URI: " + uri);
				boolean appError = false;
				mActivityEnded = true;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Only the image header is decoded, so no pixels are loaded; outWidth is above
				// zero only if the stream was recognised as an image.
				opts.inJustDecodeBounds = true;
				try (InputStream in = getContentResolver().openInputStream(uri))
				{
					BitmapFactory.decodeStream(in, null, opts);
				}
				catch (Exception ignore)
				{
					appError = true;
				}
				if (!appError && opts.outWidth > 0)
				{
					Intent i = new Intent(XnSketchActivity.this, getViewClass());
					// The viewer gets the URI path as filename and the full URI string, which it
					// can open through the content resolver.
					i.putExtra("filename", uri.getPath());
					i.putExtra("uri", uri.toString());
					startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);
				}
				else
				{
					Helper.showMessage(XnSketchActivity.this, "Problem to get image!");
				}
			}
		});

		findViewById(R.id.buttonGallery).setOnClickListener(v ->
		{
			Bundle bundle = new Bundle();
			bundle.putInt("Gallery", 1);
			mFirebaseAnalytics.logEvent("Source", bundle);

			// Launch the photo picker and let the user choose only images.
			mPickMedia.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
				.build());
		});

		findViewById(R.id.buttonUseCamera).setOnClickListener(v ->
		{
			Bundle bundle = new Bundle();
			bundle.putInt("Camera", 1);
			mFirebaseAnalytics.logEvent("Source", bundle);

			// If no camera app can handle the intent, the tap does nothing.
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(getPackageManager()) != null)
			{
				// Create the File where the photo should go
				File imageFile = null;
				try
				{
					imageFile = createImageFile();
				}
				catch (IOException ex)
				{
					// Error occurred while creating the File
				}
				// Continue only if the File was successfully created
				if (imageFile != null)
				{
					// The authority is the package name plus ".fileprovider", which must match a
					// FileProvider declared for this app, or getUriForFile throws.
					Uri photoURI = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", imageFile);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				}
			}
		});

		initAds();
		AppRater.app_launched(this);
		AppAd.start(this);

		AnalyticsHelper.setScreenName(this, "MainActivity");

		// Permission is only requested below API 33.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			if (!checkPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE))
				requestAllPermissions();
		}
	}

	protected Class<?> getViewClass()
	{
		return ViewActivity.class;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Intent intent = getIntent();
		String action = intent.getAction();

		// Launcher starts (ACTION_MAIN) and starts that already opened a viewer are skipped, so
		// only a view or share intent opens the viewer here.
		if (!mActivityEnded && action != null && !action.equals(Intent.ACTION_MAIN))
		{
			Uri dataUri = intent.getData();
			// Share intents usually carry the image in EXTRA_STREAM rather than in the intent
			// data.
			if (dataUri == null)
				dataUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (dataUri != null)
			{
				Intent i = new Intent(this, getViewClass());
				// There is no file path for an incoming URI, so the viewer gets an empty filename
				// and relies on the uri extra.
				i.putExtra("filename", "");
				i.putExtra("uri", dataUri.toString());
				startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);
				mActivityEnded = true;
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this key back; without it, returning after a rotation would open the
		// viewer again for the same intent.
		savedInstanceState.putBoolean("activityEnded", mActivityEnded);

		if (mCaptureUri != null)
			savedInstanceState.putString("captureUri", mCaptureUri.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// The key is only present when mCaptureUri was non-null at save time.
		if (savedInstanceState.containsKey("captureUri"))
			mCaptureUri = Uri.parse(savedInstanceState.getString("captureUri"));
	}

	@Override
	protected void onPause()
	{
		// The path is written on every pause because the camera app runs while this activity is
		// paused and the process may be killed before the result arrives.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("photo_path", mCurrentPhotoPath);
		editor.apply();
		Log.d("Xn", "## pause "+ mCurrentPhotoPath);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private File createImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// createTempFile adds a random number between this prefix and ".jpg", so two captures in
		// the same second still get different files.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		File image = File.createTempFile(
			imageFileName,      /* prefix */
			".jpg",             /* suffix */
			storageDir          /* directory */
		);

		// Remember the file path for the capture result
		mCurrentPhotoPath = image.getAbsolutePath();

		return image;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Purchase results are ignored; the pro state is only read from preferences in onCreate.
		if (requestCode == INAPP_ACTIVITY_REQUEST_CODE)
		{
		}
		else
		{
			// Any return from the viewer, even a cancelled one, marks the launching intent as
			// handled.
			if (requestCode == VIEW_ACTIVITY_REQUEST_CODE)
				mActivityEnded = true;

			if (resultCode == RESULT_OK)
			{
				Uri uri = null;

				String filepath = "";
				// Only the camera request sets a path and a URI; for other codes filepath stays
				// empty and uri null, so nothing further happens.
				if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
				{
					filepath = getPath(mCaptureUri);
					Log.d("Xn", "result "+(mCurrentPhotoPath==null?"null":mCurrentPhotoPath));
					// The URI is built from the saved file path, and that path replaces whatever
					// getPath returned as filepath.
					uri = Uri.fromFile(new File(mCurrentPhotoPath));
					filepath = mCurrentPhotoPath;
				}

				if ((filepath != null && filepath.length() != 0) || uri != null)
				{
					boolean appError = false;
					mActivityEnded = true;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					// A file URI is read through the content resolver; if the camera wrote
					// nothing, opening or decoding fails and the error message is shown.
					try (InputStream in = getContentResolver().openInputStream(uri))
					{
						BitmapFactory.decodeStream(in, null, opts);
					}
					catch (Exception ignore)
					{
						appError = true;
					}
					if (!appError && opts.outWidth > 0)
					{
						Intent i = new Intent(XnSketchActivity.this, getViewClass());
						i.putExtra("filename", filepath);
						if (uri != null)
							i.putExtra("uri", uri.toString());
						startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);
					}
					else
					{
						Helper.showMessage(XnSketchActivity.this, "Problem to get image!");
					}
				}
			}
		}
	}

	/**
	 * Shows a dialog with a text field; tapping Ok checks the text and unlocks pro mode on a
	 * match, and Cancel does nothing.
	 */
	private void promoCode()
	{
		// Set an EditText view to get user input
		final EditText input = new EditText(this);

		new AlertDialog.Builder(this)
			.setTitle("Promo code")
			.setMessage("Please enter a promo code")
			.setView(input)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Editable value = input.getText();
					value.toString().toLowerCase(Locale.ENGLISH).trim();

					// The text is lower-cased with the English locale before the prefix check, so
					// letter case does not matter and any text after the expected code is also
					// accepted.
					if (value.toString().toLowerCase(Locale.ENGLISH).startsWith("promo-code-placeholder"))
					{
						enablePromoCode();
					}
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.show();
	}

	private void enablePromoCode()
	{
		// commit writes synchronously, so the flag is stored under the keys onCreate reads before
		// the UI changes.
		SharedPreferences.Editor editor = getSharedPreferences("user_pref2", MODE_PRIVATE).edit();
		editor.putBoolean("inapp", true);
		editor.commit();

		Config.isPro = true;

		if (mAdView != null)
		{
			mAdView.setVisibility(View.GONE);
			// The banner is also detached so it no longer takes up space; the cast assumes it is
			// still inside the LinearLayout it was added to in onCreate.
			if (mAdView.getParent() != null)
				((LinearLayout)mAdView.getParent()).removeView(mAdView);
		}
		// buttonPromo is not null-checked because this method is only reached from that button's
		// own click listener.
		findViewById(R.id.buttonPromo).setVisibility(View.GONE);

		if (findViewById(R.id.buttonPurchase) != null)
			findViewById(R.id.buttonPurchase).setVisibility(View.GONE);

		Toast.makeText(this, "Promo code activated", Toast.LENGTH_SHORT).show();
	}

	private void initAds()
	{
		// Each social link is optional in the layout, so the animation and listener are only set
		// up when the view exists.
		if (findViewById(R.id.facebookLink) != null)
		{
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce_link);
			findViewById(R.id.facebookLink).startAnimation(animation);

			findViewById(R.id.facebookLink).setOnClickListener(v ->
			{
				AnalyticsHelper.sendEvent(this, "UX", "link_facebook");
				try
				{
					// The app's URI scheme is tried first; if no app handles it, startActivity
					// throws and the web address is opened instead.
					startActivity((new Intent(Intent.ACTION_VIEW)).setData(Uri.parse("fb://page/000000000000")));
				}
				catch (Exception ignore)
				{
					startActivity((new Intent(Intent.ACTION_VIEW)).setData(Uri.parse("https://www.facebook.com/exampleapp")));
				}
			});
		}

		if (findViewById(R.id.twitterLink) != null)
		{
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce_link);
			findViewById(R.id.twitterLink).startAnimation(animation);

			findViewById(R.id.twitterLink).setOnClickListener(v ->
			{
				AnalyticsHelper.sendEvent(this, "UX", "link_twitter");
				try
				{
					startActivity((new Intent(Intent.ACTION_VIEW)).setData(Uri.parse("twitter://twitter.com/exampleapp")));
				}
				catch (Exception ignore)
				{
					startActivity((new Intent(Intent.ACTION_VIEW)).setData(Uri.parse("https://twitter.com/exampleapp")));
				}
			});
		}
		// The button that would call openCloseMoreView is hidden.
		findViewById(R.id.buttonMore).setVisibility(View.INVISIBLE);

		((AdListView)findViewById(R.id.adListView)).setOnActionClickListener((pkg, intent) ->
		{
			// The ad list supplies a ready intent and its package; the package name is logged as
			// part of the event name before the intent is started.
			AnalyticsHelper.sendEvent(this, "UX", "ad_"+pkg);
			startActivity(intent);
		});
	}

	/**
	 * Toggled at the end of openCloseMoreView, so inside the animation listener it already holds
	 * the new state.
	 */
	boolean mMoreViewIsOpened = false;

	/**
	 * Moves mainLayout by the bottom panel height and animates the change. With a 120 px panel
	 * while closed, value is -120, so topMargin drops by 120 and bottomMargin rises by 120; the
	 * animation runs from 120 to 0, so the layout is first drawn where it was and then slides to
	 * its new place. Opening again uses value = +120, which restores both margins.
	 */
	private void openCloseMoreView()
	{
		float value = -getResources().getDimensionPixelSize(R.dimen.bottom_panel_height);
		if (mMoreViewIsOpened)
			value = -value;

		// The panel is made visible before opening so that it can be seen while the layout slides.
		if (!mMoreViewIsOpened)
			findViewById(R.id.layoutBottomPanel).setVisibility(View.VISIBLE);

		// The selected state is set from the state before the toggle.
		findViewById(R.id.buttonMore).setSelected(mMoreViewIsOpened);

		TranslateAnimation anim = new TranslateAnimation(0, 0, -value, 0);
		anim.setDuration(500);
		anim.setFillBefore(true);
		anim.setFillAfter(true);

		RelativeLayout view = findViewById(R.id.mainLayout);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		params.topMargin += value;
		params.bottomMargin -= value;
		view.setLayoutParams(params);

		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// By now the flag has been toggled, so false means the panel has just closed and
				// can be hidden once the slide is over.
				if (!mMoreViewIsOpened)
					findViewById(R.id.layoutBottomPanel).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});

		view.startAnimation(anim);

		mMoreViewIsOpened = !mMoreViewIsOpened;
	}

	/**
	 * Tries the DATA column of the media provider first. A null cursor, a missing column or an
	 * empty cursor (getString then throws) falls back to the URI's own path; a null URI gives
	 * null.
	 */
	public String getPath(Uri uri)
	{
		if (uri == null)
			return null;

		// Will retrieve media.DATA for "content:" scheme
		String[] projection = {MediaStore.Images.ImageColumns.DATA};
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null)
		{
			try
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			}
			catch (Exception ignore)
			{
			}
		}

		// As a fallback, return the raw path from the Uri
		return uri.getPath();
	}

	/**
	 * Implemented in the native library loaded by the static block at the end of the class.
	 */
	public static native int invokeEffect(Bitmap input_bitmap, Bitmap res_bitmap, int effect,
		   int param, int param2, int p1, int p2, int p3, int p4, int p5, int p6);

	/**
	 * Stops at the first permission that is not granted; with no permissions given it returns
	 * true.
	 */
	public static boolean checkPermissions(Context context, String... permissions)
	{
		for (String permission : permissions)
		{
			if (!checkPermission(context, permission))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean checkPermission(Context context, String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private static final int REQUEST_PERMISSIONS = 1;

	/**
	 * Requests the permissions to be granted to this application. These permissions
	 * are requested by the system.
	 */
	private void requestAllPermissions()
	{
		// From API 33 only write access is requested; below that, read and write are requested
		// together.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
		}
		else
		{
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		if (requestCode == REQUEST_PERMISSIONS)
		{
			// Success needs every requested permission granted, and the result count must match
			// the request made by requestAllPermissions: one from API 33 on, two below it.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
				(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED))
			{
			}
			else
			{
				try
				{
					// show can throw if the activity's state has already been saved; in that case
					// no dialog appears.
					ErrorDialog.newInstance("Resize Me! needs access to your storage!").
						show(getSupportFragmentManager(), FRAGMENT_DIALOG);
				}
				catch (Exception ignore)
				{
				}
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * A dialog that displays the given error message.
	 */
	public static class ErrorDialog extends DialogFragment
	{
		private static final String ARG_MESSAGE = "message";

		/**
		 * The message is kept in the fragment arguments so it survives when the fragment is
		 * recreated.
		 */
		public static ErrorDialog newInstance(String message)
		{
			ErrorDialog dialog = new ErrorDialog();
			Bundle args = new Bundle();
			args.putString(ARG_MESSAGE, message);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final Activity activity = getActivity();
			return new AlertDialog.Builder(activity)
					.setMessage(getArguments().getString(ARG_MESSAGE))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// Pressing OK finishes the host activity, so refusing storage access
							// ends this screen once the user has read the message.
							activity.finish();
						}
					})
					.create();
		}

	}

	static
	{
		// Runs when the class is initialised, before any invokeEffect call; if the library cannot
		// be loaded, an UnsatisfiedLinkError is thrown and the class cannot be used.
		System.loadLibrary("sketch-library");
	}
}
