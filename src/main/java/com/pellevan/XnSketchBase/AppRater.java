/*
 * Decides on each app launch whether to ask for a store rating, keeping its counters in a private
 * preferences file with an .appirater2 suffix. app_launched() counts launches per version code and
 * records the first launch time. It shows the dialog once there are at least three launches and
 * two days since first launch, with either no reminder request or three days since one. The
 * dialog's three buttons write to the same editor that app_launched() commits: rating or declining
 * stops all future prompts, while remind-later stores a timestamp.
 */
package com.pellevan.XnSketchBase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellevan.XnSketch.R;

public class AppRater {

    private final static String PREF_DATE_FIRST_LAUNCHED = "date_firstlaunch";
    private final static String PREF_LAUNCH_COUNT = "launch_count";
    private final static String PREF_DATE_REMINDER_PRESSED = "date_reminder_pressed";
    private final static String PREF_DONT_SHOW = "dont_show";
    private final static String PREF_RATE_CLICKED = "rate_clicked";
    private final static String PREF_APP_VERSION_CODE = "versioncode";

    private final static int DAYS_UNTIL_PROMPT = 2;    //Min number of days before prompt
    private final static int LAUNCHES_UNTIL_PROMPT = 3;        //Min number of launches before prompt
    private final static int DAYS_BEFORE_REMINDING = 3;    //Min number of days before reminding

    public static void app_launched(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".appirater2", Context.MODE_PRIVATE);
        // Either flag ends prompting permanently, before any counter is touched.
        if (prefs.getBoolean(PREF_DONT_SHOW, false) || prefs.getBoolean(PREF_RATE_CLICKED, false))
            return;

        SharedPreferences.Editor editor = prefs.edit();


        // Get values from prefs
        long launch_count = prefs.getLong(PREF_LAUNCH_COUNT, 0);
        long date_firstLaunch = prefs.getLong(PREF_DATE_FIRST_LAUNCHED, 0);
        long date_reminder_pressed = prefs.getLong(PREF_DATE_REMINDER_PRESSED, 0);

        //Check current version
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pInfo.versionCode;

            // A missing key reads as 0, so the first recorded launch also takes the reset path,
            // where the count is already 0.
            int oldVersionCode = prefs.getInt(PREF_APP_VERSION_CODE, 0);
            //New version
            if (oldVersionCode != versionCode) {
                launch_count = 0;    //Reset launch count for every version
            }

            // If the version lookup throws, the stored version is left unchanged and counting
            // continues without a reset.
            editor.putInt(PREF_APP_VERSION_CODE, versionCode);
        } catch (Exception e) {
        }

        launch_count++;    //Increment launch count
        editor.putLong(PREF_LAUNCH_COUNT, launch_count);

        // Get first launch date
        if (date_firstLaunch == 0) {
            // Set once: a version change resets the launch count but not this date, so the two-day
            // wait runs from the very first launch.
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_DATE_FIRST_LAUNCHED, date_firstLaunch);
        }

        // Wait at least n days before opening first prompt
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // Example: a third launch 49 hours after the first passes (≥ 48 h), while at 47 hours
            // the prompt waits for a later launch.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 1000l * 60l * 60l * 24l)) {

                //Only show first time OR during reminding time
                if (date_reminder_pressed == 0) {
                    showRateDialog(context, editor);
                } else if (System.currentTimeMillis() >= date_reminder_pressed + (DAYS_BEFORE_REMINDING * 1000l * 60l * 60l * 24l)) {
                    // Three days is 259,200,000 ms after the remind button was pressed, and three
                    // launches are still required.
                    showRateDialog(context, editor);
                }
            }
        }

        // Commits the count, version and first-launch date right after show() returns, before any
        // button is pressed; each button commits again on its own.
        editor.commit();
    }

    /**
     * Builds and shows the rating dialog; editor may be null, in which case the buttons still act
     * but remember nothing.
     */
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        //Format AppRater
        String myname = "";
        String myurl = "";
        // If the package or label lookup fails, the name stays empty and the store link targets an
        // empty id.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            myurl = pi.packageName;
            int stringId = pi.applicationInfo.labelRes;
            myname = context.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String thePackageName = myurl;
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate " + myname);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.apprater,  null);

        TextView tv = ll.findViewById(R.id.message);
        // Replaces the APPNAME placeholder in the message string with the app label.
        tv.setText(context.getString(R.string.rate_using).replace("APPNAME", myname));

        Button b1 = ll.findViewById(R.id.rate);
        b1.setText(context.getString(R.string.rate_rate) + " " + myname);
        b1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + thePackageName)));
                    if (editor != null) {
                        // Marks rating as done so app_launched() returns early from now on.
                        editor.putBoolean(PREF_RATE_CLICKED, true);
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });

        Button b2 = ll.findViewById(R.id.rateLater);
        b2.setText(R.string.rate_remind);
        b2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (editor != null) {
                        // The next prompt waits DAYS_BEFORE_REMINDING from this moment.
                        editor.putLong(PREF_DATE_REMINDER_PRESSED, System.currentTimeMillis());
                        editor.commit();
                    }
                    dialog.dismiss();
                }
            });

        Button b3 = ll.findViewById(R.id.cancel);
        b3.setText(R.string.rate_no);
        b3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (editor != null) {
                        editor.putBoolean(PREF_DONT_SHOW, true);
                        editor.commit();
                    }

                    dialog.dismiss();
                }
            });

        dialog.setContentView(ll);
        dialog.show();
    }
}
