/*
 * Lets the user pick a gallery image or take a photo, checks that the result decodes, and hands
 * its path and uri to ViewActivity. The camera flow stores its target uri in mCaptureUri. That uri
 * survives a configuration change through Params and is read back when the capture result arrives.
 * When the activity is launched with an action other than MAIN, onStart forwards the incoming
 * image to ViewActivity instead. mActivityEnded stops onStart from doing that again after
 * ViewActivity returns. The class also declares the native invokeEffect entry point and loads its
 * library.
 */
package com.pellevan.XnSketch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.pellevan.XnSketchBase.Helper;
import com.pellevan.XnSketchBase.ViewActivity;

import java.io.InputStream;

public class XnSketchActivity extends Activity {

	/**
	 * Distinct codes route each result in onActivityResult back to the flow that started it.
	 */
	private static final int SELECT_PICTURE_ACTIVITY_REQUEST_CODE = 1;
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	private static final int VIEW_ACTIVITY_REQUEST_CODE = 4;
    /**
     * File the camera is asked to write to; the capture result is read from this field rather than
     * from the returned intent.
     */
    private Uri mCaptureUri;
    /**
     * Set once ViewActivity returns, because onStart runs again on return and would otherwise
     * reopen it for the same incoming intent; cleared when a new image is accepted.
     */
    private boolean mActivityEnded = false;
    
	class Params {
		public Uri mCaptureUri;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since the platform requires window features to be
        // requested before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);

		// Non-null only when the activity is recreated after a configuration change, restoring a
		// capture target chosen before the restart.
		Params data = (Params)getLastNonConfigurationInstance();
		if(data != null) {
			mCaptureUri = data.mCaptureUri;
		}

		final ImageButton buttonPhotoGallery = findViewById(R.id.buttonGallery);
		buttonPhotoGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE_ACTIVITY_REQUEST_CODE);
			}
		});

		final ImageButton buttonUsecamera = findViewById(R.id.buttonUseCamera);
		buttonUsecamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The output folder comes from the "folder" preference and defaults to the
				// external storage root.
				String rootPath = PreferenceManager.getDefaultSharedPreferences(
						XnSketchActivity.this).getString("folder",
						Environment.getExternalStorageDirectory().toString());
				Uri fileUri = Helper.getOutputMediaFileUri(rootPath, Helper.MEDIA_TYPE_IMAGE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				intent.putExtra("return-data", true);
				// Stored before launching so that onActivityResult can locate the picture.
				mCaptureUri = fileUri;
				try {
					startActivityForResult(intent,
							CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					Helper.showMessage(v.getContext(),
							"Problem to start camera!");
				}
            }
        });
	}
    
    @Override
    public void onStart() {
    	super.onStart();
    	
		Intent intent = getIntent();

		String action = intent.getAction();

		// A MAIN launch just shows the buttons; any other action, such as a view or share intent,
		// forwards its image.
		if ( !mActivityEnded && action!=null && !action.equals(Intent.ACTION_MAIN)) {
			Uri uri = intent.getData();
			// getData covers view intents, and EXTRA_STREAM covers send intents.
			if (uri == null)
				uri = intent
						.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null) {
				Intent i = new Intent(XnSketchActivity.this, ViewActivity.class);
				// No file path is known here, so ViewActivity gets an empty filename and has to
				// rely on the uri.
				i.putExtra("filename", "");
				i.putExtra("uri", uri.toString());
				startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);				
			}
		}
    	
    }

	@Override
	public Object onRetainNonConfigurationInstance() {
		final Params data = new Params();
		data.mCaptureUri = mCaptureUri;
		return data;
	}
	
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if( requestCode==VIEW_ACTIVITY_REQUEST_CODE ) {
    		// Recorded whatever the result code, so a cancelled ViewActivity also stops onStart
    		// from reopening it.
    		mActivityEnded = true;
    	}
        if (resultCode == RESULT_OK) {
            Uri selectedImageUri = null;
            String selectedImagePath = "";

            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The camera wrote to the EXTRA_OUTPUT location, so the uri stored at launch is
                // used.
                selectedImageUri = mCaptureUri;
                selectedImagePath = getPath(selectedImageUri);
            } else if (requestCode == SELECT_PICTURE_ACTIVITY_REQUEST_CODE) {
                selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);
            }

            // Because && binds tighter than ||, this accepts either a non-empty path or a non-null
            // uri; with a path but a null uri, the open below throws and the error message
            // follows.
            if (selectedImagePath != null && selectedImagePath.length() != 0 || selectedImageUri != null) {
            	int width = 0;
            	BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            	boundsOptions.inJustDecodeBounds = true;
            	mActivityEnded = false;
            	// only read the bounds to check that the image can be decoded
            	try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
					BitmapFactory.decodeStream(in, null, boundsOptions);
					width = boundsOptions.outWidth;
				} catch (Exception e) {
				}
                // A stream that is not a decodable image leaves width not positive, so the error
                // message is shown instead.
                if (width > 0) {
					Intent i = new Intent(XnSketchActivity.this, ViewActivity.class);
					i.putExtra("filename", selectedImagePath);
					if(selectedImageUri != null)
						i.putExtra("uri", selectedImageUri.toString());
					startActivityForResult(i, VIEW_ACTIVITY_REQUEST_CODE);
                } else {
                	Helper.showMessage(this, "Problem to get image!");
                }
            } else {
            	Helper.showMessage(this, "Problem to get image!");
            }
        }
    }  
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return Helper.processMenu(this, item);
	}
    
    /**
     * Resolves a uri to a file path through the MediaStore DATA column; if the query gives no
     * cursor, no such column or no row, it falls back to the uri's own path, and a null uri gives
     * null.
     */
    public String getPath(Uri imageUri) {
        if (imageUri != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor's lifecycle to this activity, which is why it is not
            // closed here.
            Cursor cursor = managedQuery(imageUri, projection, null, null, null);
            if (cursor != null) {
            	try
            	{
	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	                cursor.moveToFirst();
	                return cursor.getString(column_index);
            	}
            	catch (Exception e) {            		
            	}
            }

            return imageUri.getPath();
        }
        return null;
    }
    
    /* A native method that is implemented by the 'pellevan' native library.
     */
    public static native int invokeEffect(Bitmap bitmap, Bitmap mask, int effect,
    		int p1, int p2 ,int p3, int p4, int p5, int p6, int p7, int p8);
  
    /* Loads the 'pellevan' native library when the class is initialised.
     */
    static {
	// If the library cannot be loaded, UnsatisfiedLinkError is thrown during class initialisation,
	// so the activity cannot start.
	System.loadLibrary("pellevan");
    }
}
