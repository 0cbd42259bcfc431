/*
 * Drives the launcher activity through Robolectric in the unpaid state. It covers the start screen
 * with its ad slot and launch counters, opening the editor from a gallery pick, a camera capture
 * or a shared stream, the promo and purchase buttons, store and social links, and the rating
 * prompt's timing and buttons. Results from picker and camera activities are fed back by hand, and
 * then the editor intent the launcher started is opened and its preview size checked.
 */
package com.pellevan;

import static com.pellevan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pellevan.XnSketch.R;
import com.pellevan.XnSketchBase.Config;
import com.pellevan.XnSketchBase.ViewActivity;
import com.pellevan.XnSketchBase.XnSketchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void unpaid() throws Exception {
        newProcess();
    }

    private XnSketchActivity launch(Intent intent) {
        // setup() takes the activity through creation, start and resume, so the screen is fully
        // shown.
        return Robolectric.buildActivity(XnSketchActivity.class, intent).setup().get();
    }

    private XnSketchActivity launch() {
        // The package's launch intent is what a start from the home screen delivers.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The editor that the launcher started opens the given picture. */
    private void assertEditorOpens(Intent started, File picture) throws Exception {
        assertEquals(ViewActivity.class.getName(), started.getComponent().getClassName());
        // The editor receives the picture as a URI string in the "uri" extra, whose path must be
        // the picture's absolute path.
        assertEquals(picture.getAbsolutePath(), Uri.parse(started.getStringExtra("uri")).getPath());
        ViewActivity editor = openEditor(started).get();
        // The preview of each test picture is 470 by 352.
        assertEquals(470, preview(editor).getWidth());
        assertEquals(352, preview(editor).getHeight());
    }

    private SharedPreferences prefs(String suffix) {
        // Names preferences files after the package, so ".appirater2" holds the rating counters
        // and ".appad" the ad state.
        return app.getSharedPreferences(app.getPackageName() + suffix, 0);
    }

    @Test
    public void startShowsTheScreenUnpaidAndRunsTheCounters() {
        XnSketchActivity main = launch();
        for (int id : new int[]{R.id.buttonGallery, R.id.buttonUseCamera, R.id.buttonPurchase, R.id.buttonPromo,
                R.id.facebookLink, R.id.twitterLink, R.id.adListView})
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        assertFalse(Config.isPro);
        ViewGroup ad = main.findViewById(R.id.adLayout);
        // The ad slot holds an "Ad" placeholder, which must not overlap the gallery button.
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
        Rect gallery = new Rect(), slot = new Rect();
        assertTrue(main.findViewById(R.id.buttonGallery).getGlobalVisibleRect(gallery));
        assertTrue(ad.getGlobalVisibleRect(slot));
        assertFalse(gallery + " under the ad " + slot, Rect.intersects(gallery, slot));
        // The more-apps list shows six entries.
        assertEquals(6, ((ViewGroup) main.findViewById(R.id.adListView)).getChildCount());
        // The first launch counts 1 and records when the ad was shown.
        assertEquals(1, prefs(".appirater2").getLong("launch_count", 0));
        assertTrue(prefs(".appad").getLong("date_shown", 0) > 0);
    }

    @Test
    public void pickedPictureOpensTheEditorAndANonImageShowsTheMessage() throws Exception {
        XnSketchActivity main = launch();
        File picture = picture("picked.png");
        main.findViewById(R.id.buttonGallery).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picked file comes back as the result's data URI, and the launcher then starts the
        // editor on it.
        shadowOf(main).receiveResult(request, XnSketchActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEditorOpens(shadowOf(main).getNextStartedActivity(), picture);

        // Makes the bitmap decoder reject data it cannot read, so a text file named .png fails to
        // decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app.getCacheDir(), "notes.png");
        Files.writeString(text.toPath(), "not a picture");
        main.findViewById(R.id.buttonGallery).performClick();
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing first makes the null check see only what this second result started.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(request, XnSketchActivity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertNull(shadowOf(main).getNextStartedActivity());
        // An undecodable pick starts no editor and shows this message instead.
        assertEquals("Problem to get image!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void capturedPhotoOpensTheEditor() throws Exception {
        // Registers a camera for ACTION_IMAGE_CAPTURE so that the camera button has an activity to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        XnSketchActivity main = launch();
        main.findViewById(R.id.buttonUseCamera).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's target is a content URI from the app's FileProvider.
        assertEquals("com.pellevan.XnSketch.fileprovider", output.getAuthority());

        // The camera app writes its photo into the file behind that content URI.
        File[] files = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        // The launcher created exactly one file in the app's pictures folder before starting the
        // camera.
        assertEquals(1, files.length);
        Files.copy(picture("shot.png").toPath(), files[0].toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data; the launcher opens the file it created for the camera.
        shadowOf(main).receiveResult(request, XnSketchActivity.RESULT_OK, null);
        assertEditorOpens(shadowOf(main).getNextStartedActivity(), files[0]);
    }

    @Test
    public void sharedPictureOpensTheEditorOnce() throws Exception {
        File picture = picture("shared.png");
        // A SEND intent with an image stream makes the launcher start the editor at once.
        ActivityController<XnSketchActivity> controller = Robolectric.buildActivity(XnSketchActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture))).setup();
        Intent request = shadowOf(controller.get()).getNextStartedActivity();
        assertEditorOpens(request, picture);

        // Back from the editor, and after a rotation, the launcher shows its own screen.
        controller.pause().stop().restart();
        // A cancelled return from the editor, a resume and a recreate all start no second editor.
        shadowOf(controller.get()).receiveResult(request, XnSketchActivity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(shadowOf(controller.recreate().get()).getNextStartedActivity());
    }

    @Test
    public void wrongPromoCodeLeavesTheAppUnpaid() {
        XnSketchActivity main = launch();
        main.findViewById(R.id.buttonPromo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("free-please");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(Config.isPro);
        assertFalse(app.getSharedPreferences("user_pref2", 0).getBoolean("inapp", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonPromo).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonPurchase).getVisibility());
    }

    @Test
    public void purchaseOpensTheProStorePage() {
        XnSketchActivity main = launch();
        main.findViewById(R.id.buttonPurchase).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Purchase opens the pro store page with ACTION_VIEW.
        assertEquals("market://details?id=com.pellevan.XnSketchPro", intent.getDataString());
    }

    @Test
    public void moreAppsTapOpensThatAppsStorePage() {
        XnSketchActivity main = launch();
        // Item 2 of the more-apps list opens that app's store page.
        tapItem(main.findViewById(R.id.adListView), 2);
        assertEquals("market://details?id=com.pellevan.XnInstant", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void socialLinksOpenTheAppOrElseTheWebPage() {
        XnSketchActivity main = launch();
        main.findViewById(R.id.facebookLink).performClick();
        // Robolectric does not check whether an activity resolves by default, so the app link is
        // started as it stands.
        assertEquals("fb://page/000000000000", shadowOf(main).getNextStartedActivity().getDataString());

        // Without a Twitter app the link falls back to the web page.
        shadowOf(app).checkActivities(true);
        // With activity checks on, an unresolved app link fails, and only the registered browser
        // handles https, so the web page is opened.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        main.findViewById(R.id.twitterLink).performClick();
        assertEquals("https://twitter.com/exampleapp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratePromptComesAfterThreeLaunchesAndTwoDays() {
        // One day in milliseconds.
        long day = 24L * 60 * 60 * 1000;
        String[] buttons = {"rate", "later", "no"};
        for (String button : buttons) {
            // Each round clears the counters. Two earlier launches plus this one make three, but
            // the first launch was only a day ago, so no prompt appears.
            prefs(".appirater2").edit().clear().putInt("versioncode", 1).putLong("launch_count", 2)
                    .putLong("date_firstlaunch", System.currentTimeMillis() - day).commit();
            Dialog before = ShadowDialog.getLatestDialog();
            launch();
            assertSame("one day is too early", before, ShadowDialog.getLatestDialog());

            // Launching incremented the count, so it is put back to 2. The first launch is moved
            // three days back, and the next launch shows the prompt.
            prefs(".appirater2").edit().putLong("launch_count", 2)
                    .putLong("date_firstlaunch", System.currentTimeMillis() - 3 * day).commit();
            XnSketchActivity main = launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotSame(before, dialog);
            assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("XnSketch"));
            // Each round presses one button: rate, later or no.
            int id = button.equals("rate") ? R.id.rate : button.equals("later") ? R.id.rateLater : R.id.cancel;
            dialog.findViewById(id).performClick();
            assertFalse(dialog.isShowing());
            SharedPreferences p = prefs(".appirater2");
            if (button.equals("rate")) {
                assertTrue(p.getBoolean("rate_clicked", false));
                // Rate records the click and opens this app's own store page.
                assertEquals("market://details?id=com.pellevan.XnSketch", shadowOf(app).getNextStartedActivity().getDataString());
            } else if (button.equals("later")) {
                // Later records when it was pressed.
                assertTrue(p.getLong("date_reminder_pressed", 0) > 0);
            } else {
                // No sets dont_show.
                assertTrue(p.getBoolean("dont_show", false));
            }
        }
    }
}
