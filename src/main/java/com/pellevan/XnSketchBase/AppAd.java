/*
 * Throttles and presents an app promotion dialog. start() keeps a timestamp in a private
 * preferences file named after the package with an .appad suffix. The first call only records the
 * current time, and later calls return early until two days have passed, then overwrite the time.
 * showDialog() reads a string array by the *_IDX positions and skips apps already installed under
 * either package name. It builds a dialog whose image is fetched through the shared ImageLoader
 * singleton and reports show, click and cancel through AnalyticsHelper.
 */
package com.pellevan.XnSketchBase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.pellevan.XnSketch.R;

public class AppAd {

    private static final String PREF_DATE_SHOWN = "date_shown";

    /**
     * Positions within the info array passed to showDialog; the array needs at least seven
     * entries, and index 0 is not read here.
     */
    private static final int DATE_IDX = 0;
    private static final int NAME_IDX = 1;
    private static final int PACKAGE1_IDX = 2;
    private static final int PACKAGE2_IDX = 3;
    private static final int LINK_IDX = 4;
    private static final int IMAGE_IDX = 5;
    private static final int TEXT_IDX = 6;

    private static final int DAYS_UNTIL_PROMPT = 2;    //Min number of days before prompt

    public static void start(final Activity activity) {

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".appad", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long date_shown = prefs.getLong(PREF_DATE_SHOWN, 0);
        // Zero is the default for a missing key, so this branch marks the first run and no wait is
        // computed yet.
        if (date_shown == 0) {
            date_shown = System.currentTimeMillis();
            editor.putLong(PREF_DATE_SHOWN, date_shown);
            editor.commit();
            return;
        }

        // Two days is 2 × 86,400,000 = 172,800,000 ms; the long literals keep the product in long
        // arithmetic.
        if (System.currentTimeMillis() < date_shown + (DAYS_UNTIL_PROMPT * 1000l * 60l * 60l * 24l)) {
            return;
        }

        // Once the window has elapsed the clock restarts, so the next pass reaches this point at
        // least two days later.
        editor.putLong(PREF_DATE_SHOWN, System.currentTimeMillis());
        editor.commit();
    }

    private static boolean isAppInstalled(Context context, final String pkg) {
        PackageManager pm = context.getPackageManager();
        try {
            // Throws NameNotFoundException when no package by that name is installed, which maps
            // to false.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void showDialog(final Activity activity, final String[] info) {
        // Nothing is shown if the promoted app is installed under either of its two package names.
        if (isAppInstalled(activity, info[PACKAGE1_IDX])) {
            return;
        }

        if (isAppInstalled(activity, info[PACKAGE2_IDX])) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(info[NAME_IDX]);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.dialog_appad,  null);

        ((TextView) layout.findViewById(R.id.appad_text)).setText(info[TEXT_IDX]);
        ((TextView) layout.findViewById(R.id.appad_title)).setText(info[NAME_IDX]);

        final ImageView imageView = layout.findViewById(R.id.appad_image);
        // Disk cache up to 50 MB with MD5 file names, a lowered thread priority and
        // last-in-first-out loading; the config is applied to the process-wide singleton each time
        // a dialog is built.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())
            .diskCacheSize(50 * 1024 * 1024)
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();

        ImageLoader.getInstance().init(config);

        final Button buttonYes = layout.findViewById(R.id.appad_download);
        buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendEvent(activity, "UX", "app_ad_click");
                    // Opens the array's link with whatever app handles ACTION_VIEW for that URI,
                    // then closes the dialog.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info[LINK_IDX])));
                    dialog.dismiss();
                }
            });

        final Button buttonNo = layout.findViewById(R.id.appad_close);
        buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.sendEvent(activity, "UX", "app_ad_cancel");
                    dialog.dismiss();
                }
            });

        dialog.setContentView(layout);
        // Skips showing on a finishing activity; any exception from showing or starting the image
        // load is swallowed, and the show event is sent only if both succeed.
        if (!activity.isFinishing()) {
            try {
                dialog.show();
                ImageLoader.getInstance().displayImage(info[IMAGE_IDX], imageView);

                AnalyticsHelper.sendEvent(activity, "UX", "app_ad_show");
            } catch (Exception e) {
            }
        }
    }
}
