/*
 * Static analytics entry points whose bodies are empty, so each call from the ad and rating
 * dialogs returns without effect.
 */
package com.pellevan.XnSketchBase;

import android.app.Activity;
import android.content.Context;

public class AnalyticsHelper {

    public static void setScreenName(Context context, final String screen) {
    }

    public static void sendEvent(Context context, final String category, final String action) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
