/*
 * Lets the user apply one of 24 sketch-style effects and an optional mask to a photo passed in by
 * URI, previews the result, and saves or shares it as a JPEG. onCreate loads a screen-sized copy
 * of the image and restores the shared ProcessParams, either from a retained instance or from
 * preferences. After the first layout it builds the toolbar, panels and slider listeners. Every
 * control edits mParams and calls applyProcess, which cancels a running ProcessImagesTask and
 * starts a new one that colour-adjusts the image, runs the native effect, applies the mask and
 * shows the result. Export and share tasks re-render at the chosen size through processBitmap,
 * write the file and have it media-scanned. Per-effect presets in mDefaultParams are swapped in
 * and out of mParams whenever the effect changes, and mParams is written back to preferences in
 * onDestroy.
 */
package com.pellevan.XnSketchBase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pellevan.XnSketch.ImageProcess;
import com.pellevan.XnSketch.MyAdView;
import com.pellevan.XnSketch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewActivity extends Activity {
    /**
     * A per-effect preset with its label and starting slider values. The constructor leaves
     * mAmount at 25 and mSaturation and mForeColor at 0 unless a field is assigned after
     * construction. mBackColor is not copied by set or get.
     */
    class DefaultProcessParams {
        public String mLabel;
        public boolean mUseMap = false;
        public int mAmount = 25;
        public int mColors = 48;
        public int mOpacity = 50;
        public int mBrightness = 0;
        public int mContrast = 0;
        public int mSaturation = 0;
        public int mForeColor = 0;
        public int mBackColor = 0;

        public DefaultProcessParams() {
        }

        public DefaultProcessParams(String label, boolean use_map, int colors, int opacity, int brightness, int contrast) {
            mLabel = label;
            mUseMap = use_map;
            mColors = colors;
            mOpacity = opacity;
            mBrightness = brightness;
            mContrast = contrast;
        }

        /**
         * Copies this preset into the working params, with mForeColor going to mColor. Effect and
         * mask indexes are left untouched, so callers set mEffectIndex themselves.
         */
        public void set(ProcessParams params) {
            params.mBrightness = mBrightness;
            params.mContrast = mContrast;
            params.mSaturation = mSaturation;

            params.mColors = mColors;
            params.mOpacity = mOpacity;
            params.mUseMap = mUseMap;
            params.mColor = mForeColor;
            params.mAmount = mAmount;
        }

        /**
         * Copies the working params back into this preset, the reverse of set. Callers run it on
         * the outgoing effect before switching, so slider tweaks are remembered for that effect
         * until the activity ends.
         */
        public void get(ProcessParams params) {
            mBrightness = params.mBrightness;
            mContrast = params.mContrast;
            mSaturation = params.mSaturation;

            mColors = params.mColors;
            mOpacity = params.mOpacity;
            mUseMap = params.mUseMap;
            mForeColor = params.mColor;
            mAmount = params.mAmount;
        }
    }

    static class DecodeLock {
    }

    /**
     * A shared monitor. ProcessImagesTask holds it for its whole render, so two previews never run
     * at once, nor with any other code that locks the same object.
     */
    public static DecodeLock lockObject = new DecodeLock();

    /**
     * Renders the current effect at the size chosen in the context menu and writes a timestamped
     * JPEG in the background, with an indeterminate progress dialog shown meanwhile. execute takes
     * a single Integer size.
     */
    class ExportProcessImageTask extends AsyncTask<Object, Void, String> {
        ProgressDialog mDialog;

        @Override
        protected String doInBackground(Object... args) {
            // A size of -1 reuses mOrgBitmap, which is bounded by the longer screen side. Any
            // other value reloads the source from mUri.
            int size = (int) args[0];
            String ret = null;
            try {
                Bitmap saveBitmap;
                if (size == -1)
                    saveBitmap = processBitmap(getAssets(), ViewActivity.this, mOrgBitmap, mParams, mRotate);
                else {
                    // The source is decoded at up to twice the target before being fitted. For
                    // example, size 512 decodes within 1024×1024 and then scales to fit 512×512.
                    // Each intermediate bitmap is recycled once the next one exists.
                    Bitmap bmp = ImageTools.loadBitmap(getBaseContext(), mUri, size * 2, size * 2);
                    saveBitmap = ImageTools.scaleImage(bmp, size, size, ScaleType.FIT_CENTER);
                    bmp.recycle();
                    bmp = saveBitmap;
                    saveBitmap = processBitmap(getAssets(), ViewActivity.this, bmp, mParams, mRotate);
                    bmp.recycle();
                }
                Calendar c = Calendar.getInstance();
                // HH is the 24-hour clock. Example: 14:05:09 gives the suffix "_14_05_09".
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
                String formattedDate = df.format(c.getTime());

                String parent = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
                // A "folder" preference replaces the public Pictures directory as the parent. The
                // fixed subfolder is always appended.
                parent = prefs.getString("folder", parent);
                // The folder is created on demand. If mkdirs fails, the later FileOutputStream
                // throws, and the task reports the error.
                File dest = new File(parent + "/PelleVan");

                if (!dest.exists()) {
                    dest.mkdirs();
                }
                parent = dest.getAbsolutePath();

                File file = new File(parent,
                        formattedDate + ".jpg");
                // JPEG quality 95. The stream is closed by try-with-resources even if compress
                // throws.
                try (OutputStream fOut = new FileOutputStream(file)) {
                    saveBitmap.compress(
                            Bitmap.CompressFormat.JPEG, 95, fOut);
                    fOut.flush();
                }
                ret = file.getAbsolutePath();
                saveBitmap.recycle();
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
            // Any exception or out-of-memory error leaves ret null. onPostExecute turns that into
            // the message suggesting a smaller size.
            return ret;
        }

        @Override
        protected void onPreExecute() {
            String title = getResources().getString(R.string.please_wait);
            String message = getResources().getString(R.string.saving_image);
            mDialog = ProgressDialog.show(ViewActivity.this, title, message, true);
        }

        @Override
        protected void onPostExecute(String result) {
            // On success it shows the path in a toast and asks the media scanner to index the
            // file. The dialog is dismissed in either case, and dismiss errors are ignored, for
            // example when the window has gone. startAd then bumps the interstitial counter.
            if (result != null) {
                try {
                    File file = new File(result);
                    Toast.makeText(ViewActivity.this, file.getAbsolutePath() + " saved", Toast.LENGTH_SHORT).show();
                    scanPhoto(file.getAbsolutePath());
                } catch (Exception e) {
                    Helper.showMessage(ViewActivity.this, e.getMessage());
                }
            } else
                Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size");
            try {
                mDialog.dismiss();
            } catch (Exception e) {
            }
            startAd();
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Holds the state handed across a configuration change through
     * onRetainNonConfigurationInstance: the shared params object itself rather than a copy, the
     * open panel index and the rotation.
     */
    class Params {
        ProcessParams mParams;
        int mCurrentIdx;
        int mRotate;
    }

    /**
     * Renders the preview from mOrgBitmap on a background thread. applyProcess creates one per
     * change. If it is cancelled, onCancelled recycles the partial result instead of showing it.
     */
    class ProcessImagesTask extends AsyncTask<Object, Void, Bitmap> {
        AssetManager mAssets;
        Bitmap mBitmap;

        @Override
        protected Bitmap doInBackground(Object... args) {
            // The rotation check reads the activity field mRotate, not an argument. Width and
            // height are swapped for quarter turns, so a 400×300 source rotated 90 degrees gives a
            // 300×400 target.
            synchronized (lockObject) {
                ProcessParams params = (ProcessParams) args[1];
                int width, height;
                Bitmap orgBmp = (Bitmap) args[0];
                if (mRotate == 90 || mRotate == 270) {
                    width = orgBmp.getHeight();
                    height = orgBmp.getWidth();
                } else {
                    width = orgBmp.getWidth();
                    height = orgBmp.getHeight();
                }
                Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (!isCancelled()) {
                    Canvas canvas = new Canvas(newBmp);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

                    ColorMatrix cm = new ColorMatrix();
                    // The saturation slider maps to a ColorMatrix saturation factor of value/100 +
                    // 1. For example, -100 gives 0, which is greyscale, 0 leaves colour unchanged,
                    // and 50 gives 1.5.
                    cm.setSaturation(mParams.mSaturation / 100.0f + 1.0f);
                    float[] a = cm.getArray();
                    // Contrast multiplies the red, green and blue diagonal entries by value/100 +
                    // 1. Brightness is added to each channel's offset column in 0–255 units. For
                    // example, contrast 50 scales by 1.5, and brightness -50 subtracts 50 from
                    // every channel.
                    float contrast = mParams.mContrast / 100.0f + 1.0f;
                    cm.set(new float[]{
                            a[0] * contrast, a[1], a[2], a[3], a[4] + mParams.mBrightness,
                            a[5], a[6] * contrast, a[7], a[8], a[9] + mParams.mBrightness,
                            a[10], a[11], a[12] * contrast, a[13], a[14] + mParams.mBrightness,
                            a[15], a[16], a[17], a[18], a[19]});
                    p.setColorFilter(new ColorMatrixColorFilter(cm));
                    // The source centre is moved to the origin, rotated there, then moved to the
                    // target centre, so the rotated image fills the swapped-size target without
                    // clipping.
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(-orgBmp.getWidth() / 2, -orgBmp.getHeight() / 2);
                    matrix.postRotate(mRotate, 0, 0);
                    matrix.postTranslate(newBmp.getWidth() / 2, newBmp.getHeight() / 2);
                    canvas.drawBitmap(orgBmp, matrix, p);
                }

                // Only some effects use a texture map. For the rest loadMapBitmap returns null,
                // and processSketch passes null for them anyway.
                Bitmap map = loadMapBitmap(mAssets, params.mEffectIndex);
                processSketch(mAssets, newBmp, map, params);
                if (map != null)
                    map.recycle();


                //apply mask
                if (params.mMaskIndex != 0) {
                    // Mask index 0 means no mask. A mask bitmap is stretched over a rectangle the
                    // size of the source.
                    Bitmap maskBmp = MaskListView.loadBitmap(ViewActivity.this,  params.mMaskIndex);
                    if (maskBmp != null) {
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        Canvas canvas = new Canvas(newBmp);
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                        Rect rect = new Rect(0, 0, orgBmp.getWidth(), orgBmp.getHeight());
                        Paint paint2 = new Paint();
                        // The red-to-alpha filter turns the mask's red channel into alpha, and
                        // DST_IN keeps the rendered pixels only where that alpha is high. For
                        // example, red 255 keeps a pixel and red 0 clears it.
                        paint2.setColorFilter(sRedToAlphaFilter);
                        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        canvas.drawBitmap(maskBmp, null, rect, paint2);
                        maskBmp.recycle();

                        // DST_OVER paints the unprocessed source beneath the cleared areas, so the
                        // original photo shows wherever the mask is dark.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                        canvas.drawBitmap(orgBmp,  null, rect, paint);

                    }
                }
                System.gc();
                // The result is kept so onCancelled can recycle it if the task is cancelled after
                // the render has finished.
                mBitmap = newBmp;
                return newBmp;
            }
        }

        @Override
        protected void onPreExecute() {
            mBitmap = null;
            // The asset manager is taken on the UI thread before the background work starts, and
            // the progress spinner is shown.
            mAssets = getAssets();
            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null)
                return;
            // The new bitmap replaces the preview. If the open panel is a Gallery, its adapter is
            // told to redraw.
            updatePreview(result);
            if (mCurrentView != null && mCurrentView instanceof Gallery) {
                ((BaseAdapter) ((Gallery) mCurrentView).getAdapter()).notifyDataSetChanged();
            }
            mBitmap = null;
            findViewById(R.id.progressbar).setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so an unshown render is recycled rather
            // than leaked.
            if (mBitmap != null)
                mBitmap.recycle();
            mBitmap = null;
            findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
    }

    /**
     * A share target found by availableShare. mName is the substring that share later matches
     * against package and activity names, and the drawable is the app icon or null.
     */
    private class ShareItem {
        private String mName;
        private Drawable mDrawable;

        ShareItem(String name, Drawable d) {
            mName = name;
            mDrawable = d;
        }

        Drawable drawable() {
            return mDrawable;
        }

        String name() {
            return mName;
        }

    }

    /**
     * Renders like the export task, then hands the file to share. execute takes the service name
     * string and an Integer size, with -1 for screen size.
     */
    class ShareProcessImageTask extends AsyncTask<Object, Void, String> {
        ProgressDialog mDialog;
        private String mServiceName;

        @Override
        protected String doInBackground(Object... args) {
            mServiceName = (String) args[0];
            int size = (int) args[1];
            String ret = null;
            try {
                Bitmap saveBitmap;
                if (size == -1)
                    saveBitmap = processBitmap(getAssets(), ViewActivity.this, mOrgBitmap, mParams, mRotate);
                else {
                    Bitmap bmp = ImageTools.loadBitmap(getBaseContext(), mUri, size * 2, size * 2);
                    saveBitmap = ImageTools.scaleImage(bmp, size, size, ScaleType.FIT_CENTER);
                    bmp.recycle();
                    bmp = saveBitmap;
                    saveBitmap = processBitmap(getAssets(), ViewActivity.this, bmp, mParams, mRotate);
                    bmp.recycle();
                }


                String parent = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
                parent = prefs.getString("folder", parent);

                // The file goes directly in the preference folder or Pictures, named by
                // Helper.getOutputMediaFile. The export task's fixed subfolder is not used here.
                File file = Helper.getOutputMediaFile(parent, Helper.MEDIA_TYPE_IMAGE);
                try (OutputStream fOut = new FileOutputStream(file)) {
                    saveBitmap.compress(
                            Bitmap.CompressFormat.JPEG, 95, fOut);
                    fOut.flush();
                }
                ret = file.getAbsolutePath();
                saveBitmap.recycle();
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {
            String title = getResources().getString(R.string.please_wait);
            String message = getResources().getString(R.string.saving_image);
            mDialog = ProgressDialog.show(ViewActivity.this, title, message, true);
        }

        @Override
        protected void onPostExecute(String path) {
            if (path != null) {
                // A failed media scan is ignored so that sharing still goes ahead. share converts
                // this file URI into a FileProvider content URI before sending it.
                Uri uri = Uri.parse("file://" + path);
                try {
                    scanPhoto(path);
                } catch (Exception e) {
                }

                share(mServiceName, uri);

                closeShareView();
            } else
                Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size");
            try {
                mDialog.dismiss();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Keys into the map built by availableShare, one per row in the share panel. SHARE_SEND is
     * always present.
     */
    private static final int SHARE_SEND = 1;
    private static final int SHARE_EMAIL = 2;
    private static final int SHARE_FACEBOOK = 3;
    private static final int SHARE_TWITTER = 4;
    private static final int SHARE_TUMBLR = 5;
    private static final int SHARE_FLICKR = 6;
    private static final int SHARE_INSTAGRAM = 7;
    /**
     * The 24 presets indexed by mEffectIndex. They are built in onCreate and edited in place by
     * DefaultProcessParams.get as the user switches effects.
     */
    DefaultProcessParams[] mDefaultParams;
    /**
     * Numbers the panels as openPanel does: 0 for effects, 1 for masks, 2 for adjust.
     */
    private int mCurrentTabIdx = -1;
    private View mCurrentView = null;
    private boolean mIsShare = false;
    private GestureDetector mDetector;



    /**
     * The working settings for one render. mEffectIndex selects both the preset and the native
     * effect, and mMaskIndex 0 means no mask. Brightness, contrast and saturation run from -100 to
     * 100, stored as slider progress minus 100.
     */
    class ProcessParams {
        public int mEffectIndex = 0;
        public int mMaskIndex = 0;
        public boolean mUseMap = false;
        public int mAmount = 25;
        public int mColors = 48;
        public int mOpacity = 50;
        public int mBrightness = 0;
        public int mContrast = 0;
        public int mSaturation = 0;
        public int mColor = 0;
    }

    /**
     * The effects for the thumbnail strip: item i is effect i run with its own preset and no mask.
     */
    class EffectProcess implements ImageProcess {
        private String[] mList;

        public void setList(String[] list) {
            mList = list;
        }

        public int count() {
            return mList.length;
        }

        public String getLabel(int index) {
            return mList[index];
        }

        public Bitmap processThumbnail(int index, Bitmap bitmap, Resources res) {
            return processImage(index, bitmap);
        }

        /**
         * Thumbnails use a fresh ProcessParams filled from that effect's preset, so the user's
         * current slider values and mask do not affect them. The current rotation is still
         * applied.
         */
        public Bitmap processImage(int index, Bitmap bitmap) {
            ProcessParams params = new ProcessParams();
            mDefaultParams[index].set(params);
            params.mEffectIndex = index;
            return processBitmap(getAssets(), ViewActivity.this, bitmap, params, mRotate);
        }
    }

    private ImageView mImageView;
    /**
     * The screen-sized source that every preview and each size -1 export or share renders from. It
     * is null if loading failed, and then applyProcess does nothing.
     */
    private Bitmap mOrgBitmap;
    /**
     * A square centre-cropped copy of mOrgBitmap. It is created once layout has run and given to
     * the effect strip as its thumbnail source.
     */
    private Bitmap mThumbBitmap;
    private int mRotate = 0;
    private Uri mUri;
    private ProcessParams mParams = new ProcessParams();
    /**
     * The preview task in flight. stopTask cancels it before a new one is started.
     */
    private AsyncTask<?, ?, ?> mTask;
    private final int MENU_ITEM_NORMAL = 1;
    private final int MENU_ITEM_LARGE = 2;
    private final int MENU_ITEM_XLARGE = 3;
    static private final ColorMatrix sRedToAlphaMatrix;
    static private final ColorMatrixColorFilter sRedToAlphaFilter;

    Animation mAnimFlipInForeward;
    Animation mAnimFlipOutForeward;
    Animation mAnimFlipInBackward;
    Animation mAnimFlipOutBackward;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.view);

        // A pro build records the purchase flag in preferences. Otherwise the stored flag is read
        // back, so once it has been written, later runs treat the user as pro.
        if (Config.isPro) {
            SharedPreferences settings = this.getSharedPreferences("user_pref2", 0);
            SharedPreferences.Editor editor2 = settings.edit();
            editor2.putBoolean("inapp", true);
            editor2.commit();
        } else {
            SharedPreferences settings = this.getSharedPreferences("user_pref2", 0);
            Config.isPro = settings.getBoolean("inapp", false);
        }

        // Order matters: the array index is the effect index that processSketch and loadMapBitmap
        // switch on, and the labels fill the thumbnail strip in this order.
        mDefaultParams = new DefaultProcessParams[24];
        mDefaultParams[0] = new DefaultProcessParams("Black on White", false, 48, 0, 0, 0);
        mDefaultParams[1] = new DefaultProcessParams("White on Black", false, 48, 0, 0, 0);
        mDefaultParams[2] = new DefaultProcessParams("Neon", false, 48, 0, 0, 0);
        mDefaultParams[3] = new DefaultProcessParams("Pastel", false, 48, 50, 0, 10);
        mDefaultParams[4] = new DefaultProcessParams("Dull Pastel", false, 48, 50, 0, 0);
        mDefaultParams[5] = new DefaultProcessParams("Mono", false, 48, 50, 0, 0);
        mDefaultParams[5].mForeColor = Color.argb(255, 229, 170, 110);
        mDefaultParams[6] = new DefaultProcessParams("Sketch B&W", true, 48, 50, -50, 0);
        mDefaultParams[7] = new DefaultProcessParams("Sketch 1", true, 48, 50, -50, 0);
        mDefaultParams[8] = new DefaultProcessParams("Sketch 2", true, 48, 50, -10, 0);
        mDefaultParams[9] = new DefaultProcessParams("Sketch 3", true, 48, 50, -10, 0);
        mDefaultParams[10] = new DefaultProcessParams("Sketch 4", true, 48, 50, -10, 0);
        mDefaultParams[11] = new DefaultProcessParams("Pencil", true, 48, 50, -10, 0);
        mDefaultParams[12] = new DefaultProcessParams("Cartoon 1", false, 48, 50, -10, 0);
        mDefaultParams[13] = new DefaultProcessParams("Cartoon 2", false, 48, 50, -10, 0);
        mDefaultParams[14] = new DefaultProcessParams("Photocopy", false, 48, 50, -10, 0);
        mDefaultParams[15] = new DefaultProcessParams("Halftone 1", true, 48, 50, -10, 0);
        mDefaultParams[16] = new DefaultProcessParams("Halftone 2", true, 48, 50, -10, 0);
        mDefaultParams[17] = new DefaultProcessParams("Hope", false, 0, 0, 0, 0);
        mDefaultParams[18] = new DefaultProcessParams("Comic", false, 0, 0, 0, 0);
        mDefaultParams[18].mAmount = 50;
        mDefaultParams[19] = new DefaultProcessParams("Pop", false, 0, 0, 0, 0);
        mDefaultParams[20] = new DefaultProcessParams("Copycolor", false, 48, 50, -10, 0);
        mDefaultParams[21] = new DefaultProcessParams("Cutout", false, 0, 0, 0, 0);
        mDefaultParams[22] = new DefaultProcessParams("Hatching", false, 0, 0, 0, 0);
        mDefaultParams[23] = new DefaultProcessParams("Stamp", false, 0, 0, 0, 0);


        mCurrentTabIdx = 0;

        Params params = null;
        // After a configuration change, the retained params and open panel are reused. On a fresh
        // start the last saved values come from preferences instead, with effect 3 as the
        // first-run default.
        if (getLastNonConfigurationInstance() instanceof Params) {
            params = (Params) getLastNonConfigurationInstance();
        }
        if (params != null) {
            mParams = params.mParams;
            mCurrentTabIdx = params.mCurrentIdx;
            mRotate = params.mRotate;
        } else {
            SharedPreferences settings = this.getSharedPreferences("user_pref", MODE_PRIVATE);
            mParams.mEffectIndex = settings.getInt("index", 3);
            mParams.mMaskIndex = settings.getInt("mask", 0);
            mParams.mBrightness = settings.getInt("brightness", 0);
            mParams.mContrast = settings.getInt("contrast", 0);
            mParams.mSaturation = settings.getInt("saturation", 0);
            mParams.mOpacity = settings.getInt("opacity", 50);
            mParams.mColors = settings.getInt("colors", 48);
            mParams.mColor = settings.getInt("color", Color.argb(255, 229, 170, 110));
            mParams.mAmount = settings.getInt("amount", 25);
        }
        updateSeekBar();

        Intent intent = getIntent();
        // The starting intent must carry a "uri" string extra.
        String uri = intent.getExtras().getString("uri");

        Uri imageUri = Uri.parse(uri);
        // The image is loaded to fit a square the size of the longer screen side. For example, a
        // 1080×1920 display gives a 1920×1920 bound.
        int w = Math.max(getBaseContext().getResources().getDisplayMetrics().widthPixels, getBaseContext().getResources().getDisplayMetrics().heightPixels);
        int h = w;
        mImageView = findViewById(R.id.imageView1);
        Bitmap bitmap = ImageTools.loadBitmap(this, imageUri, w, h);
        mOrgBitmap = ImageTools.scaleImage(bitmap, w, h, ScaleType.FIT_CENTER);
        mImageView.setImageBitmap(mOrgBitmap);
        mUri = imageUri;
        if (mOrgBitmap == null)
            Helper.showMessage(ViewActivity.this, "Problem to load image file!");
        mThumbBitmap = null;

        setupGesture();

        // Anything that needs the image view's measured height waits for the first layout pass.
        // The listener removes itself first, so it runs once.
        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = mImageView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                if (mOrgBitmap == null) {
                    mThumbBitmap = null;
                } else {
                    int w = mImageView.getHeight();
                    // The thumbnail side is 15% of the image view height, clamped to 16–96 pixels.
                    // For example, 400 gives 60, and 800 gives 120, clamped to 96.
                    w = w * 15 / 100;
                    if (w < 16)
                        w = 16;
                    else if (w > 96)
                        w = 96;
                    mThumbBitmap = ImageTools.scaleImage(mOrgBitmap, w, w, ScaleType.CENTER_CROP);
                }

                // The toolbar must be set up before toolbarSelect, because selecting works by
                // clicking the buttons whose listeners setupToolbar installs.
                setupToolbar();
                toolbarSelect(mCurrentTabIdx);

                applyProcess(mParams);

                setupAdjust();
                setupSettings();

                updateArrow();
            }

        });

        setupAds();
        AnalyticsHelper.setScreenName(this, "ViewActivity");
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Params params = new Params();
        params.mParams = mParams;
        // This stores openPanel's numbering (0 effects, 1 masks, 2 adjust), which onCreate feeds
        // back through toolbarSelect.
        params.mCurrentIdx = mCurrentTabIdx;
        return params;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The current params are saved under the same keys onCreate reads, so the next launch
        // resumes with the same effect, mask and sliders.
        SharedPreferences settings = getSharedPreferences("user_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("index", mParams.mEffectIndex);
        editor.putInt("mask", mParams.mMaskIndex);

        editor.putInt("brightness", mParams.mBrightness);
        editor.putInt("contrast", mParams.mContrast);
        editor.putInt("saturation", mParams.mSaturation);
        editor.putInt("opacity", mParams.mOpacity);
        editor.putInt("colors", mParams.mColors);
        editor.putInt("color", mParams.mColor);
        editor.putInt("amount", mParams.mAmount);

        editor.commit();

        // A running preview task is cancelled. The source bitmap that it or an export may still
        // draw is recycled on their serial executor, once the task ahead of it has ended.
        stopTask();
        setCurrentGroup(null);

        if (mOrgBitmap != null) {
            AsyncTask.SERIAL_EXECUTOR.execute(mOrgBitmap::recycle);
        }
        mOrgBitmap = null;
        if (mThumbBitmap != null) {
            mThumbBitmap.recycle();
        }
        mThumbBitmap = null;
        mImageView.setImageBitmap(null);
        mCurrentView = null;
        mImageView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Moves every slider to the mParams values and shows only the controls the current effect
     * uses. It must run after the params change. Listeners then find progress equal to mParams and
     * trigger no extra render.
     */
    private void updateSeekBar() {
        SeekBar sb = findViewById(R.id.seekBarBrightness);
        // This uses the same +100 offset as the adjust sliders. Example: brightness -50 sets
        // progress 50.
        sb.setProgress(mParams.mBrightness + 100);
        sb = findViewById(R.id.seekBarContrast);
        sb.setProgress(mParams.mContrast + 100);
        sb = findViewById(R.id.seekBarSaturation);
        sb.setProgress(mParams.mSaturation + 100);

        sb = findViewById(R.id.seekBarAmount);
        sb.setProgress(mParams.mAmount);

        sb = findViewById(R.id.seekBarColors);
        sb.setProgress(mParams.mColors);

        sb = findViewById(R.id.seekBarOpacity);
        sb.setProgress(mParams.mOpacity);
        // Effects 0–2 show amount only. Effect 5 adds opacity and the colour button. Effect 18
        // shows amount, other effects from 10 up show neither, and effects 3, 4 and 6 to 9 show
        // amount and opacity.
        if (mParams.mEffectIndex <= 2) {
            findViewById(R.id.textAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBarAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.textOpacity).setVisibility(View.GONE);
            findViewById(R.id.seekBarOpacity).setVisibility(View.GONE);
            findViewById(R.id.buttonColor).setVisibility(View.GONE);
        } else if (mParams.mEffectIndex == 5) {
            findViewById(R.id.textAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBarAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.textOpacity).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBarOpacity).setVisibility(View.VISIBLE);
            ColorButton b = findViewById(R.id.buttonColor);
            b.setColor(mParams.mColor);
            findViewById(R.id.buttonColor).setVisibility(View.VISIBLE);
        } else if (mParams.mEffectIndex >= 10) {
            if (mParams.mEffectIndex == 18) {
                findViewById(R.id.textAmount).setVisibility(View.VISIBLE);
                findViewById(R.id.seekBarAmount).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.textAmount).setVisibility(View.GONE);
                findViewById(R.id.seekBarAmount).setVisibility(View.GONE);
            }
            findViewById(R.id.textOpacity).setVisibility(View.GONE);
            findViewById(R.id.seekBarOpacity).setVisibility(View.GONE);
            findViewById(R.id.buttonColor).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBarAmount).setVisibility(View.VISIBLE);
            findViewById(R.id.textOpacity).setVisibility(View.VISIBLE);
            findViewById(R.id.seekBarOpacity).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonColor).setVisibility(View.GONE);
        }
    }

    /**
     * A negative argument steps to the next effect and any other value steps to the previous one.
     * At either end of the list it returns without changing anything.
     */
    private void gotoEffect(int i) {
        int idx = mParams.mEffectIndex;
        if (i < 0) {
            if (mParams.mEffectIndex < mDefaultParams.length - 1) {
                mParams.mEffectIndex++;
            } else
                return;
        } else {
            if (mParams.mEffectIndex > 0) {
                mParams.mEffectIndex--;
            } else
                return;
        }
        // The old effect's current values are saved into its preset before the new preset is
        // loaded. Going back later restores what the user had set.
        mDefaultParams[idx].get(mParams);
        mDefaultParams[mParams.mEffectIndex].set(mParams);
        updateSeekBar();

        applyProcess(mParams);
        updateArrow();
    }

    /**
     * The same pipeline as ProcessImagesTask but synchronous, without the lock and with the
     * rotation passed in. Export, share and thumbnail rendering call it and own the returned
     * bitmap.
     */
    private static Bitmap processBitmap(AssetManager assets, Context context, Bitmap orgBmp, ProcessParams params, int rotate) {
        int width, height;
        if (rotate == 90 || rotate == 270) {
            width = orgBmp.getHeight();
            height = orgBmp.getWidth();
        } else {
            width = orgBmp.getWidth();
            height = orgBmp.getHeight();
        }

        Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(params.mSaturation / 100.0f + 1.0f);
        float[] a = cm.getArray();
        float contrast = params.mContrast / 100.0f + 1.0f;
        cm.set(new float[]{
                a[0] * contrast, a[1], a[2], a[3], a[4] + params.mBrightness,
                a[5], a[6] * contrast, a[7], a[8], a[9] + params.mBrightness,
                a[10], a[11], a[12] * contrast, a[13], a[14] + params.mBrightness,
                a[15], a[16], a[17], a[18], a[19]});

        p.setColorFilter(new ColorMatrixColorFilter(cm));
        Matrix matrix = new Matrix();
        matrix.postTranslate(-orgBmp.getWidth() / 2, -orgBmp.getHeight() / 2);
        matrix.postRotate(rotate, 0, 0);
        matrix.postTranslate(dstBmp.getWidth() / 2, dstBmp.getHeight() / 2);
        canvas.drawBitmap(orgBmp, matrix, p);

        Bitmap map = loadMapBitmap(assets, params.mEffectIndex);
        processSketch(assets, dstBmp, map, params);
        if (map != null)
            map.recycle();

        //apply mask
        if (params.mMaskIndex != 0) {
            Bitmap maskBmp = MaskListView.loadBitmap(context, params.mMaskIndex);
            if (maskBmp != null) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                Canvas canvas2 = new Canvas(dstBmp);
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                Rect rect = new Rect(0, 0, orgBmp.getWidth(), orgBmp.getHeight());
                Paint paint2 = new Paint();
                paint2.setColorFilter(sRedToAlphaFilter);
                paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas2.drawBitmap(maskBmp, null, rect, paint2);
                maskBmp.recycle();

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                canvas2.drawBitmap(orgBmp, null, rect, paint);
            }
        }
        System.gc();
        return dstBmp;
    }

    // Maps the effect index to the native effect code and its parameters.
    private static void processSketch(AssetManager assets, Bitmap bmp, Bitmap map, ProcessParams params) {
        if (params.mEffectIndex == 0) {
            XnSketchActivity.invokeEffect(bmp, null, 1, params.mAmount, 1, 48, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 1) {
            XnSketchActivity.invokeEffect(bmp, null, 0, params.mAmount, 1, 48, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 2) {
            XnSketchActivity.invokeEffect(bmp, null, 2, params.mAmount, 1, 48, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 3) {
            // Effects 3 to 9 pass the colors slider inverted. The preset value 48 becomes 52, and
            // 0 becomes 100.
            XnSketchActivity.invokeEffect(bmp, null, 3, params.mAmount, 0, 100 - params.mColors, params.mOpacity, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 4) {
            XnSketchActivity.invokeEffect(bmp, null, 3, params.mAmount, 0, 100 - params.mColors, params.mOpacity, 1, Color.argb(0, 144, 112, 80), 0, 0);
        } else if (params.mEffectIndex == 5) {
            XnSketchActivity.invokeEffect(bmp, null, 3, params.mAmount, 0, 100 - params.mColors, params.mOpacity, 0, 0, 1, params.mColor);
        } else if (params.mEffectIndex == 6) {
            // Effect 6 shares effect 7's code but passes opacity 0, so its opacity slider changes
            // mParams without changing the output.
            XnSketchActivity.invokeEffect(bmp, map, 3, params.mAmount, 0, 100 - params.mColors, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 7) {
            XnSketchActivity.invokeEffect(bmp, map, 3, params.mAmount, 0, 100 - params.mColors, params.mOpacity, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 8) {
            XnSketchActivity.invokeEffect(bmp, map, 3, params.mAmount, 0, 100 - params.mColors, params.mOpacity, 1, Color.argb(0, 144, 112, 80), 0, 0);
        } else if (params.mEffectIndex == 9) {
            XnSketchActivity.invokeEffect(bmp, map, 3, params.mAmount, 0, 100 - params.mColors, params.mOpacity, 0, 0, 1, Color.argb(0, 229, 170, 110));
        } else if (params.mEffectIndex == 10) {
            XnSketchActivity.invokeEffect(bmp, map, 9, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 11) {
            XnSketchActivity.invokeEffect(bmp, map, 17, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 12) {
            XnSketchActivity.invokeEffect(bmp, null, 15, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 13) {
            XnSketchActivity.invokeEffect(bmp, null, 16, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 14) {
            XnSketchActivity.invokeEffect(bmp, null, 10, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 15) {
            XnSketchActivity.invokeEffect(bmp, map, 11, 0, 1, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 16) {
            XnSketchActivity.invokeEffect(bmp, map, 17, 0, 1, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 17) {
            XnSketchActivity.invokeEffect(bmp, null, 12, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 18) {
            // Among effects 10 and up, only 18 forwards a slider value, which matches
            // updateSeekBar showing amount only for it.
            XnSketchActivity.invokeEffect(bmp, null, 18, params.mAmount, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 19) {
            XnSketchActivity.invokeEffect(bmp, null, 19, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 20) {
            XnSketchActivity.invokeEffect(bmp, null, 21, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 21) {
            XnSketchActivity.invokeEffect(bmp, null, 20, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 22) {
            XnSketchActivity.invokeEffect(bmp, null, 13, 0, 0, 0, 0, 0, 0, 0, 0);
        } else if (params.mEffectIndex == 23) {
            XnSketchActivity.invokeEffect(bmp, null, 14, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Returns the texture for effects 6–11, 15 and 16, decoded from assets. Effects 6 to 9 share
     * one image. Other indexes, and a failed or out-of-memory decode, return null, which callers
     * pass on or skip recycling for.
     */
    private static Bitmap loadMapBitmap(AssetManager assets, int index) {
        if (index == 6 || index == 7 || index == 8 || index == 9 || index == 10 || index == 11 || index == 15 || index == 16) {
            try {
                if (index == 10)
                    return ImageTools.loadBitmap(assets.open("sketch11.jpg"), -1, -1, true);
                else if (index == 11)
                    return ImageTools.loadBitmap(assets.open("pencil.jpg"), -1, -1, true);
                else if (index == 15 || index == 16)
                    return ImageTools.loadBitmap(assets.open("halftone.png"), -1, -1, true);
                else
                    return ImageTools.loadBitmap(assets.open("sketch5.jpg"), -1, -1, true);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }
        return null;
    }

    /**
     * Only a RUNNING task is cancelled, with interruption. The reference is cleared either way.
     */
    private void stopTask() {
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            mTask.cancel(true);
        }
        mTask = null;
    }

    /**
     * This is the single entry point for re-rendering the preview. The params object is passed by
     * reference, so the task reads whatever values mParams holds when its background work runs.
     */
    private void applyProcess(ProcessParams params) {
        stopTask();
        if (mOrgBitmap != null)
            mTask = new ProcessImagesTask().execute(mOrgBitmap, params);
    }

    private ImageView currentView() {
        return mImageView;
    }

    /**
     * Each bitmap is set in turn, so the last one stays in the view.
     */
    private void updatePreview(Bitmap... args) {
        for (Bitmap bmp : args)
            updatePreview(bmp);
    }

    private void updatePreview(Bitmap bmp) {
        mImageView.setImageBitmap(bmp);
    }

    /**
     * This uses openPanel's numbering: toolbarSelect(0) clicks the effect button, which calls
     * openPanel(0), and toolbarSelect(1) clicks the mask button, which calls openPanel(1).
     */
    private void toolbarSelect(int idx) {
        findViewById(idx == 1 ? R.id.barMask : idx == 0 ? R.id.barEffect : R.id.barSettings).performClick();
    }

    /**
     * Shows one of the three panels, hides the other two, and marks its toolbar button selected.
     * mCurrentView is stored for the tap-to-hide animations, and the bar is marked visible because
     * the chosen panel is now shown without animation.
     */
    private void openPanel(int idx) {
        mCurrentTabIdx = idx;
        mQuickBarVisible = true;
        int id;
        int bttn;
        if (idx == 1) {
            id = R.id.maskView;
            bttn = R.id.barMask;
        } else if (idx == 2) {
            id = R.id.adjustPanel;
            bttn = R.id.barSettings;
        } else {
            id = R.id.thumbnailsView;
            bttn = R.id.barEffect;
        }
        mCurrentView = findViewById(id);
        findViewById(R.id.maskView).setVisibility(View.GONE);
        findViewById(R.id.adjustPanel).setVisibility(View.GONE);
        findViewById(R.id.thumbnailsView).setVisibility(View.GONE);
        findViewById(id).setVisibility(View.VISIBLE);
        findViewById(R.id.barEffect).setSelected(false);
        findViewById(R.id.barMask).setSelected(false);
        findViewById(R.id.barSettings).setSelected(false);
        findViewById(bttn).setSelected(true);
    }

    private void setupToolbar() {
        findViewById(R.id.barEffect).setSelected(true);
        findViewById(R.id.barEffect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openPanel(0);

            }
        });
        findViewById(R.id.barMask).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openPanel(1);

            }
        });
        findViewById(R.id.barSettings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                openPanel(2);
            }
        });

        // The effect strip renders its items through EffectProcess using the thumbnail and preset
        // labels, and it starts with the current effect highlighted.
        ThumbActionView thumbView = findViewById(R.id.thumbnailsView);
        thumbView.setThumbnail(mThumbBitmap);
        EffectProcess process = new EffectProcess();
        String[] labelList = new String[mDefaultParams.length];
        for (int i = 0; i < mDefaultParams.length; i++) {
            labelList[i] = mDefaultParams[i].mLabel;
        }
        process.setList(labelList);
        thumbView.setImageProcess(process);
        thumbView.setSelection(mParams.mEffectIndex);

        thumbView.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {

            @Override
            public void onActionClicked(int pos) {
                // Picking a thumbnail saves the outgoing effect's tweaks into its preset before
                // loading the new preset, as gotoEffect does.
                mDefaultParams[mParams.mEffectIndex].get(mParams);
                mParams.mEffectIndex = pos;
                mDefaultParams[mParams.mEffectIndex].set(mParams);
                updateSeekBar();
                applyProcess(mParams);
                updateArrow();
            }

        });


        MaskListView maskView = findViewById(R.id.maskView);
        maskView.setOnActionClickListener(new MaskListView.OnActionClickListener() {

            @Override
            public void onActionClicked(int pos) {
                // A mask change leaves the effect and sliders alone and only re-renders.
                mParams.mMaskIndex = pos;
                applyProcess(mParams);
            }
        });

        findViewById(R.id.barSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Save and share both open the same size menu. mIsShare tells
                // onContextItemSelected which task to start.
                mIsShare = false;
                openContextMenu(findViewById(R.id.barSave));
            }
        });
        findViewById(R.id.barSave).setLongClickable(false);
        registerForContextMenu(findViewById(R.id.barSave));


        findViewById(R.id.barShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The share button opens the share panel rather than the context menu.
                mIsShare = true;
                openShareView();
            }
        });
        findViewById(R.id.barShare).setLongClickable(false);
        registerForContextMenu(findViewById(R.id.barShare));

    }

    private void setupGesture() {
        mImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the preview go to the gesture detector, which toggles the panels on a
                // single tap.
                return mDetector.onTouchEvent(event);
            }
        });
        // The adjust panel consumes every touch, so taps on its background do not fall through to
        // the preview and hide it.
        findViewById(R.id.adjustPanel).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
            private static final int SWIPE_MIN_DISTANCE = 120;
            private static final int SWIPE_MAX_OFF_PATH = 250;
            private static final int SWIPE_THRESHOLD_VELOCITY = 200;

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector receive the rest of the gesture,
                // which onSingleTapUp needs.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                thumbnailViewToggle();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {

                return true;
            }

        });
    }

    /**
     * The counter lives in default preferences and grows by one per save or share-panel close. An
     * interstitial is requested when it is a multiple of three, for example on the third and sixth
     * call.
     */
    private void startAd() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
        int count = prefs.getInt("inter_ad", 0);
        SharedPreferences.Editor editor = prefs.edit();
        count = count + 1;
        editor.putInt("inter_ad", count);
        editor.commit();
        // Interstitial ad every third time
        if ((count % 3) == 0)
            MyAdView.createAdInterstitial(this, "ca-app-pub-0000000000000000/2222222222");

    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The three items map to sizes in onContextItemSelected: the normal item is -1, the
        // screen-sized source, and the others cap the longer side at 512 or 1024.
        menu.setHeaderTitle(mIsShare ? R.string.choose_size_share : R.string.choose_size_save);
        menu.add(0, MENU_ITEM_NORMAL, 0, R.string.normal);
        menu.add(0, MENU_ITEM_LARGE, 1, "<=512");
        menu.add(0, MENU_ITEM_XLARGE, 2, "<=1024");
    }

    /**
     * Lists installed apps that accept a JPEG via ACTION_SEND and files them under fixed keys by
     * package-name substrings. The generic send entry is always added.
     */
    private Map<Integer, ShareItem> availableShare() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

        Map<Integer, ShareItem> serviceList = new HashMap<>();
        serviceList.put(SHARE_SEND, new ShareItem("send", null));
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        if (activityList.isEmpty() == false) {
            for (final ResolveInfo app : activityList) {
                // A package containing "gmail" always takes the email slot. A plain "mail" match
                // only fills it while the slot is empty. For other keys, a later match replaces an
                // earlier one.
                if (app.activityInfo.packageName.toLowerCase().contains("gmail")) {
                    serviceList.put(SHARE_EMAIL, new ShareItem("gmail", app.activityInfo.loadIcon(getPackageManager())));
                } else if (app.activityInfo.packageName.toLowerCase().contains("mail") && !serviceList.containsKey(SHARE_EMAIL)) {
                    serviceList.put(SHARE_EMAIL, new ShareItem("mail", app.activityInfo.loadIcon(getPackageManager())));
                } else if (app.activityInfo.packageName.toLowerCase().contains("face")) {
                    serviceList.put(SHARE_FACEBOOK, new ShareItem("face", app.activityInfo.loadIcon(getPackageManager())));
                } else if (app.activityInfo.packageName.toLowerCase().contains("twi") || app.activityInfo.name.toLowerCase().contains("twi")) {
                    serviceList.put(SHARE_TWITTER, new ShareItem("twi", app.activityInfo.loadIcon(getPackageManager())));
                } else if (app.activityInfo.packageName.toLowerCase().contains("tumblr")) {
                    serviceList.put(SHARE_TUMBLR, new ShareItem("tumblr", app.activityInfo.loadIcon(getPackageManager())));
                } else if (app.activityInfo.packageName.toLowerCase().contains("flickr")) {
                    serviceList.put(SHARE_FLICKR, new ShareItem("flickr", app.activityInfo.loadIcon(getPackageManager())));
                } else if (app.activityInfo.packageName.toLowerCase().contains("instagram")) {
                    serviceList.put(SHARE_INSTAGRAM, new ShareItem("instagram", app.activityInfo.loadIcon(getPackageManager())));
                }
            }
        }
        return serviceList;
    }

    /**
     * The file path becomes a content URI through the FileProvider whose authority is the package
     * name plus ".fileprovider". The provider must be declared with a path covering the save
     * folder, or this call throws.
     */
    private void share(String name, Uri uri) {
        Uri contentUri = FileProvider.getUriForFile(ViewActivity.this, getApplicationContext().getPackageName() + ".fileprovider", new File(uri.getPath()));

        if (name.equals("send")) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by XnSketch");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "");
            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(sendIntent, "Share via"));
            return;
        }

        final List<Intent> intents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        PackageManager pm = getPackageManager();

        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        if (activityList.isEmpty() == false) {
            for (final ResolveInfo app : activityList) {
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("image/jpeg");
                // The package name is matched case-sensitively and the activity name in lower
                // case. Each matching activity gets its own intent pinned to its package.
                if (app.activityInfo.packageName.contains(name) || app.activityInfo.name.toLowerCase().contains(name)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, "#XnSketch #pellevan");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by XnSketch");
                    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    targetedShareIntent.setPackage(app.activityInfo.packageName);
                    intents.add(targetedShareIntent);
                }
            }
            if (intents.size() != 0) {
                // The first match becomes the chooser's main intent and the rest are offered as
                // extra initial intents. With no match, nothing is started.
                Intent chooserIntent = Intent.createChooser(intents.remove(0), "Select app to share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }
        }
    }

    /**
     * Shows a service row only if availableShare found it, and wires its button to start a share
     * task for that service's name. The 1024 option is hidden for non-pro users.
     */
    private void setShareItem(final View rootView, final Map<Integer, ShareItem> serviceList, final int shareId, int layoutId, int shareButtonId) {
        if (serviceList.containsKey(shareId)) {
            rootView.findViewById(layoutId).setVisibility(View.VISIBLE);
            if (!Config.isPro)
                rootView.findViewById(R.id.radio_1024).setVisibility(View.GONE);
            findViewById(shareButtonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Size -1 is the screen-sized render. The 1024 radio is only consulted for pro
                    // users, so a hidden but checked 1024 falls back to -1.
                    int size = -1;
                    RadioButton button = rootView.findViewById(R.id.radio_512);
                    if (button.isChecked())
                        size = 512;
                    else if (Config.isPro) {
                        button = rootView.findViewById(R.id.radio_1024);
                        if (button.isChecked())
                            size = 1024;
                    }

                    new ShareProcessImageTask().execute(serviceList.get(shareId)
                            .name(), size);
                }
            });
        } else {
            rootView.findViewById(layoutId).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the panel and remembers the chosen size as 0 for normal, 1 for 512 and 2 for 1024,
     * which openShareView reads back.
     */
    private void closeShareView() {
        final View rootView = findViewById(R.id.share_view);
        rootView.setVisibility(View.GONE);
        int size = 0;
        RadioButton button = rootView.findViewById(R.id.radio_512);
        if (button.isChecked())
            size = 1;
        else {
            button = rootView.findViewById(R.id.radio_1024);
            if (button.isChecked())
                size = 2;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("output_size", size);
        editor.commit();
        startAd();

    }

    /**
     * Tapping outside the pane closes it. The service rows are rebuilt from a fresh query each
     * time the panel opens.
     */
    private void openShareView() {
        View rootView = findViewById(R.id.share_view);
        rootView.findViewById(R.id.clickView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShareView();
            }
        });
        rootView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.share_in);
        rootView.findViewById(R.id.sharepane_view).startAnimation(animation);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this);
        // With nothing stored, the default 1 preselects 512.
        int size = prefs.getInt("output_size", 1);
        if (size == 1)
            ((RadioButton)rootView.findViewById(R.id.radio_512)).setChecked(true);
        else if (size == 2)
            ((RadioButton)rootView.findViewById(R.id.radio_1024)).setChecked(true);
        else
            ((RadioButton)rootView.findViewById(R.id.radio_normal)).setChecked(true);
        final Map<Integer, ShareItem> serviceList = availableShare();
        setShareItem(rootView, serviceList, SHARE_SEND, R.id.send, R.id.send_button);
        setShareItem(rootView, serviceList, SHARE_EMAIL, R.id.email, R.id.email_button);
        setShareItem(rootView, serviceList, SHARE_FACEBOOK, R.id.facebook, R.id.facebook_button);
        setShareItem(rootView, serviceList, SHARE_TWITTER, R.id.twitter, R.id.twitter_button);
        setShareItem(rootView, serviceList, SHARE_TUMBLR, R.id.tumblr, R.id.tumblr_button);
        setShareItem(rootView, serviceList, SHARE_FLICKR, R.id.flickr, R.id.flickr_button);
        setShareItem(rootView, serviceList, SHARE_INSTAGRAM, R.id.instagram, R.id.instagram_button);
    }

    /**
     * Logs an analytics event with the effect, mask and size, then starts the export task or a
     * generic send share.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();


        int size;
        if (id == MENU_ITEM_NORMAL) {
            size = -1;
        } else if (id == MENU_ITEM_LARGE) {
            size = 512;
        } else if (id == MENU_ITEM_XLARGE) {
            size = 1024;
        } else {
            // Returning false for other ids lets other handlers process the item.
            return false;
        }

        if (!mIsShare) {
            Bundle bundle = new Bundle();
            bundle.putInt("effect", mParams.mEffectIndex);
            bundle.putInt("mask", mParams.mMaskIndex);
            bundle.putInt("size", size);
            FirebaseAnalytics.getInstance(this).logEvent("Export", bundle);
            new ExportProcessImageTask().execute(size);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("effect", mParams.mEffectIndex);
            bundle.putInt("mask", mParams.mMaskIndex);
            bundle.putInt("size", size);
            FirebaseAnalytics.getInstance(this).logEvent("Share", bundle);
            new ShareProcessImageTask().execute("send", size);
        }
        return true;
    }

    /**
     * Kept as a field so the anonymous client can reach its own connection from its callbacks.
     * Each scan replaces it.
     */
    private MediaScannerConnection msConn = null;

    /**
     * Connects to the media scanner, scans the file once connected and disconnects when the scan
     * completes, so the saved image shows up in galleries.
     */
    private void scanPhoto(final String imageFileName) {
        msConn = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                msConn.scanFile(imageFileName, null);
            }

            public void onScanCompleted(String path, Uri uri) {
                msConn.disconnect();
            }
        });
        msConn.connect();
    }

    static {
        // Moves the red channel of the mask into the alpha channel
        sRedToAlphaMatrix = new ColorMatrix(new float[]{
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                1, 0, 0, 0, 0
        });

        // Red, green and blue rows are all zero, so only the mask's red level survives as alpha.
        // For example, a mid-grey red of 128 gives about half coverage.
        sRedToAlphaFilter = new ColorMatrixColorFilter(sRedToAlphaMatrix);
    }

    /**
     * Pro users get no purchase button and no banner. The banner is added only if the helper
     * returned a view.
     */
    private void setupAds() {

        if (Config.isPro)
            findViewById(R.id.purchase_button).setVisibility(View.GONE);
        findViewById(R.id.purchase_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Config.marketLinkForPro(ViewActivity.this)));
            }
        });


        if (!Config.isPro) {
            View view = MyAdView.createAdBanner(this, "ca-app-pub-0000000000000000/1111111111");
            if (view != null) {
                LinearLayout myLayout = findViewById(R.id.adLayout);
                myLayout.addView(view);
            }
        }

    }

    /**
     * Wires the amount, colors and opacity sliders and the colour button to mParams. It runs after
     * the first layout, so onCreate's updateSeekBar call happens before these listeners exist.
     */
    public void setupSettings() {

        SeekBar sb = findViewById(R.id.seekBarAmount);
        // Each slider throttles renders. A change only re-renders if more than 200 ms have passed
        // since the previous change, and any change skipped in between is rendered on release. The
        // colors, opacity and adjust listeners below repeat this pattern.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long mLastChange = 0;
            private boolean mNeedRefresh = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (mParams.mAmount != progress) {
                    mNeedRefresh = true;
                }
                mParams.mAmount = progress;
                // For example, with moves at 0, 100 and 350 ms after touch-down, the first two are
                // only marked pending, and the 350 ms move renders with the latest value.
                if (System.currentTimeMillis() - mLastChange > 200) {
                    if (mNeedRefresh) {
                        applyProcess(mParams);
                    }
                    mNeedRefresh = false;
                }
                mLastChange = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastChange = System.currentTimeMillis();
                mNeedRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNeedRefresh) {
                    applyProcess(mParams);
                }
            }
        });
        // The colors value reaches the native effect as 100 minus the progress for effects 3 to 9.
        sb = findViewById(R.id.seekBarColors);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long mLastChange = 0;
            private boolean mNeedRefresh = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (mParams.mColors != progress) {
                    mNeedRefresh = true;
                }
                mParams.mColors = progress;
                if (System.currentTimeMillis() - mLastChange > 200) {
                    if (mNeedRefresh) {
                        applyProcess(mParams);
                    }
                    mNeedRefresh = false;
                }
                mLastChange = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastChange = System.currentTimeMillis();
                mNeedRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNeedRefresh) {
                    applyProcess(mParams);
                }
            }
        });
        // Opacity is forwarded for effects 3–5 and 7–9.
        sb = findViewById(R.id.seekBarOpacity);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long mLastChange = 0;
            private boolean mNeedRefresh = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (mParams.mOpacity != progress) {
                    mNeedRefresh = true;
                }
                mParams.mOpacity = progress;
                if (System.currentTimeMillis() - mLastChange > 200) {
                    if (mNeedRefresh) {
                        applyProcess(mParams);
                    }
                    mNeedRefresh = false;
                }
                mLastChange = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastChange = System.currentTimeMillis();
                mNeedRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNeedRefresh) {
                    applyProcess(mParams);
                }
            }
        });
        // The picker opens on the current colour, with the preset's warm tone as its default.
        // Choosing a colour updates the button and re-renders at once.
        findViewById(R.id.buttonColor).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorPickerDialog colorDialog = new ColorPickerDialog(v.getContext(), new ColorPickerDialog.OnColorChangedListener() {

                    @Override
                    public void colorChanged(String key, int color) {
                        ((ColorButton) findViewById(R.id.buttonColor)).setColor(color);
                        mParams.mColor = color;
                        applyProcess(mParams);
                    }
                }, "", mParams.mColor, Color.argb(255, 229, 170, 110));
                colorDialog.show();
            }
        });
    }

    /**
     * The three adjust sliders store progress minus 100, so progress 100 is neutral and the values
     * feed the colour matrix in the render tasks.
     */
    public void setupAdjust() {
        ((SeekBar) findViewById(R.id.seekBarBrightness)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long mLastChange = 0;
            private boolean mNeedRefresh = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // For example, progress 60 gives brightness -40, which subtracts 40 from each
                // channel.
                if (mParams.mBrightness != progress - 100) {
                    mNeedRefresh = true;
                }
                mParams.mBrightness = progress - 100;
                if (System.currentTimeMillis() - mLastChange > 200) {
                    if (mNeedRefresh) {
                        applyProcess(mParams);
                    }
                    mNeedRefresh = false;
                }
                mLastChange = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastChange = System.currentTimeMillis();
                mNeedRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNeedRefresh) {
                    applyProcess(mParams);
                }
            }
        });

        ((SeekBar) findViewById(R.id.seekBarContrast)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long mLastChange = 0;
            private boolean mNeedRefresh = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (mParams.mContrast != progress - 100) {
                    mNeedRefresh = true;
                }
                mParams.mContrast = progress - 100;
                if (System.currentTimeMillis() - mLastChange > 200) {
                    if (mNeedRefresh) {
                        applyProcess(mParams);
                    }
                    mNeedRefresh = false;
                }
                mLastChange = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastChange = System.currentTimeMillis();
                mNeedRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNeedRefresh) {
                    applyProcess(mParams);
                }
            }
        });

        ((SeekBar) findViewById(R.id.seekBarSaturation)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long mLastChange = 0;
            private boolean mNeedRefresh = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (mParams.mSaturation != progress - 100) {
                    mNeedRefresh = true;
                }
                mParams.mSaturation = progress - 100;
                if (System.currentTimeMillis() - mLastChange > 200) {
                    if (mNeedRefresh) {
                        applyProcess(mParams);
                    }
                    mNeedRefresh = false;
                }
                mLastChange = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastChange = System.currentTimeMillis();
                mNeedRefresh = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mNeedRefresh) {
                    applyProcess(mParams);
                }
            }
        });
        // Resets brightness, contrast and saturation to neutral, and amount and opacity to the
        // current effect's preset.
        ImageButton b = findViewById(R.id.resetButton);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Params are zeroed before the bars move, so these three bar listeners see no
                // change; the preview is re-rendered once at the end. Amount and opacity go back to
                // the current effect's preset.
                mParams.mBrightness = 0;
                mParams.mContrast = 0;
                mParams.mSaturation = 0;
                SeekBar sb = findViewById(R.id.seekBarBrightness);
                sb.setProgress(100);
                sb = findViewById(R.id.seekBarContrast);
                sb.setProgress(100);
                sb = findViewById(R.id.seekBarSaturation);
                sb.setProgress(100);
                sb = findViewById(R.id.seekBarAmount);
                sb.setProgress(mDefaultParams[mParams.mEffectIndex].mAmount);
                sb = findViewById(R.id.seekBarOpacity);
                sb.setProgress(mDefaultParams[mParams.mEffectIndex].mOpacity);
                applyProcess(mParams);
            }
        });
    }

    /**
     * Applies brightness and contrast as a live colour filter on the image view without
     * re-rendering. Saturation is not included.
     */
    private void updateAdjust() {
        ColorMatrix cm = new ColorMatrix();
        float[] a = cm.getArray();
        float contrast = mParams.mContrast / 100.0f + 1.0f;
        cm.set(new float[]{
                a[0] * contrast, a[1], a[2], a[3], a[4] + mParams.mBrightness,
                a[5], a[6] * contrast, a[7], a[8], a[9] + mParams.mBrightness,
                a[10], a[11], a[12] * contrast, a[13], a[14] + mParams.mBrightness,
                a[15], a[16], a[17], a[18], a[19]});
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
        currentView().setColorFilter(filter);
    }


    // menu group
    private View mOldGroup = null;

    /**
     * Radio-style behaviour for toggle buttons: the previous one is unchecked and the new one
     * checked. Null just clears the previous one.
     */
    private void setCurrentGroup(View v) {
        if (mOldGroup != null) {
            ((ToggleButton) mOldGroup).setChecked(false);
        }
        mOldGroup = v;
        if (mOldGroup != null) {
            if (!((ToggleButton) mOldGroup)
                    .isChecked())
                ((ToggleButton) mOldGroup)
                        .setChecked(true);
        }
        mQuickBarVisible = true;
    }

    /**
     * Tracks whether the current panel is shown. The fade animations and openPanel keep it in
     * step.
     */
    private boolean mQuickBarVisible = true;
    final int DELAY = 200;

    /**
     * A posted callback that hides the current panel. mHandler is created with the activity on the
     * UI thread, so the callback runs there.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            thumbnailViewHide();
        }
    };

    private Handler mHandler = new Handler();

    /**
     * Fades the current panel out and only then marks it hidden and GONE. Nothing happens if no
     * panel has been opened.
     */
    private void thumbnailViewHide() {
        Animation anim = AnimationUtils.loadAnimation(this,
                R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                mQuickBarVisible = false;
                mCurrentView.setVisibility(View.GONE);
                mCurrentView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }

        });
        anim.reset();
        if (mCurrentView != null) {
            mCurrentView.clearAnimation();
            mCurrentView.startAnimation(anim);
        }
    }

    /**
     * Does nothing if the panel is already visible. Otherwise the view is made visible before
     * fading in, so the animation is seen.
     */
    private void thumbnailViewShow() {
        if (!mQuickBarVisible) {
            Animation anim = AnimationUtils.loadAnimation(this,
                    R.anim.fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mQuickBarVisible = true;
                    mCurrentView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {

                }

            });
            if (mCurrentView != null) {
                mCurrentView.setVisibility(View.VISIBLE);
                mCurrentView.clearAnimation();
                mCurrentView.startAnimation(anim);
            }
        }
    }

    /**
     * Called on a single tap of the preview: hides the panel if shown, shows it if hidden.
     */
    private void thumbnailViewToggle() {
        if (mQuickBarVisible)
            thumbnailViewHide();
        else
            thumbnailViewShow();
    }

    // menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared options menu is inflated, and its promo item is removed for this screen.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        menu.removeItem(R.id.promo);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are handled by Helper.processMenu, which is given a support label.
        return Helper.processMenu(this, item, "XnSketch support");
    }

    void updateArrow() {

    }


}
