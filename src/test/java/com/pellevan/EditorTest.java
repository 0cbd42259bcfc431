/*
 * Drives the sketch editor through Robolectric against one test picture made before each test. The
 * tests tap the effect and mask strips, move sliders, open the colour picker, save and share, then
 * check the rendered preview pixel, the visible widgets, the files written and the preferences
 * stored when the activity is destroyed. Helpers compare one opaque-free pixel, read slider
 * progress and visibility, and pair each tap with the preview it triggers. The stored preferences
 * live in "user_pref", while the output folder is a default-preferences entry.
 */
package com.pellevan;

import static com.pellevan.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellevan.XnSketch.PrefsActivity;
import com.pellevan.XnSketch.R;
import com.pellevan.XnSketchBase.ViewActivity;
import com.pellevan.common.HorizontalListView;

import net.bgreco.DirectoryPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File picture;

    @Before
    public void setUp() throws Exception {
        newProcess();
        picture = picture("photo.png");
    }

    /**
     * The mask drops the alpha byte, so opaque white 0xffffffff compares as 0xffffff.
     */
    private static int rgb(Bitmap bitmap) {
        return bitmap.getPixel(10, 10) & 0xffffff;
    }

    private static int progress(ViewActivity editor, int id) {
        return ((SeekBar) editor.findViewById(id)).getProgress();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private static boolean shown(ViewActivity editor, int id) {
        return editor.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps item i of a strip and waits for the preview it renders. */
    private static Bitmap tapAndRender(ViewActivity editor, int stripId, int i) throws Exception {
        // The current preview is taken before the tap so that nextPreview can wait for a newer
        // one.
        Bitmap before = preview(editor);
        tapItem(editor.findViewById(stripId), i);
        return nextPreview(editor, before);
    }

    /**
     * Mode 0 is private. The editor keeps its effect index, mask and slider values here, as the
     * save-on-destroy tests read back.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", 0);
    }

    @Test
    public void previewRendersTheStoredEffect() throws Exception {
        // The default graphics mode draws no scaled source, so the effect works on a blank picture:
        // Pastel (3) mixes a white sketch half and half with it, effect 0 is white, effect 1 black.
        assertEquals(0x7f7f7f, rgb(preview(openEditor(picture).get())));
        // Storing "index" before the editor opens makes it start on that effect instead of the
        // default.
        settings().edit().putInt("index", 0).commit();
        assertEquals(0xffffff, rgb(preview(openEditor(picture).get())));
        settings().edit().putInt("index", 1).commit();
        assertEquals(0x000000, rgb(preview(openEditor(picture).get())));
    }

    @Test
    public void effectsStripRendersEachEffectAndATapSwitchesWithItsOwnSliders() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        HorizontalListView strip = editor.findViewById(R.id.thumbnailsView);
        // The strip holds 24 effects, and Pastel at position 3 is selected on a first start.
        assertEquals(24, strip.getCount());
        assertEquals(3, strip.getSelectedItemPosition());
        String[] labels = {"Black on White", "White on Black"};
        int[] thumbs = {0xffffff, 0x000000};
        // The first two thumbnails carry their labels and render white and black respectively.
        for (int i = 0; i < 2; i++) {
            ViewGroup item = (ViewGroup) strip.getChildAt(i);
            assertEquals(labels[i], ((TextView) item.findViewById(R.id.thumb_text)).getText().toString());
            assertEquals(thumbs[i], rgb(((BitmapDrawable) ((ImageView) item.findViewById(R.id.thumb)).getDrawable()).getBitmap()));
        }

        assertEquals(0x000000, rgb(tapAndRender(editor, R.id.thumbnailsView, 1)));
        assertEquals(1, strip.getSelectedItemPosition());
        // Effect 1 shows only the amount slider; its amount is then set to 80.
        assertTrue(shown(editor, R.id.seekBarAmount));
        assertFalse(shown(editor, R.id.seekBarOpacity));
        ((SeekBar) editor.findViewById(R.id.seekBarAmount)).setProgress(80);

        tapAndRender(editor, R.id.thumbnailsView, 3);
        // Switching to Pastel loads its own preset amount of 25 and shows the opacity slider.
        // Going back to effect 1 restores 80, so every effect keeps its own slider values.
        assertEquals(25, progress(editor, R.id.seekBarAmount));
        assertTrue(shown(editor, R.id.seekBarOpacity));
        tapAndRender(editor, R.id.thumbnailsView, 1);
        assertEquals(80, progress(editor, R.id.seekBarAmount));
    }

    @Test
    public void draggingTheStripScrollsItUnderTheFinger() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        HorizontalListView strip = editor.findViewById(R.id.thumbnailsView);
        drag(strip, 200, 100, 50);
        // The scroll equals the 100 pixels the finger travelled, since onScroll adds the finger's
        // distance unchanged.
        assertEquals(100, strip.getScrollX());
        Bitmap before = preview(editor);
        tap(strip, 30, 50);    // at 130 in the strip: the second item, 80 wide
        assertEquals(0x000000, rgb(nextPreview(editor, before)));
        assertEquals(1, strip.getSelectedItemPosition());
    }

    @Test
    public void maskTapRendersThroughThatMask() throws Exception {
        ActivityController<ViewActivity> controller = openEditor(picture);
        ViewActivity editor = controller.get();
        // The mask button opens the mask strip, which holds 27 masks.
        editor.findViewById(R.id.barMask).performClick();
        HorizontalListView masks = editor.findViewById(R.id.maskView);
        assertEquals(27, masks.getCount());
        tapAndRender(editor, R.id.maskView, 2);
        assertEquals(2, masks.getSelectedItemPosition());
        // Destroying the activity writes the selected mask position under "mask".
        controller.pause().stop().destroy();
        assertEquals(2, settings().getInt("mask", 0));
    }

    @Test
    public void adjustSlidersApplyAndResetRestoresTheEffectsPreset() throws Exception {
        ActivityController<ViewActivity> controller = openEditor(picture);
        ViewActivity editor = controller.get();
        editor.findViewById(R.id.barSettings).performClick();
        // Brightness runs from 0 to 200, so a progress of 100 is the neutral middle.
        assertEquals(200, ((SeekBar) editor.findViewById(R.id.seekBarBrightness)).getMax());
        Bitmap before = preview(editor);
        ((SeekBar) editor.findViewById(R.id.seekBarBrightness)).setProgress(150);
        // Each slider change renders a new preview; keeping that preview lets the reset be seen to
        // render again.
        before = nextPreview(editor, before);
        editor.findViewById(R.id.resetButton).performClick();
        // Reset returns brightness to its middle value of 100.
        assertEquals(100, progress(editor, R.id.seekBarBrightness));
        nextPreview(editor, before);    // re-rendered, though amount and opacity stay at the preset

        ((SeekBar) editor.findViewById(R.id.seekBarAmount)).setProgress(70);
        editor.findViewById(R.id.resetButton).performClick();
        // Reset also returns amount to the preset of the current effect, which is 25 for Pastel.
        assertEquals(25, progress(editor, R.id.seekBarAmount));
        controller.pause().stop().destroy();
        // Brightness is stored as progress minus 100, so 100 is saved as 0; amount is stored raw.
        assertEquals(0, settings().getInt("brightness", -1));
        assertEquals(25, settings().getInt("amount", -1));
    }

    @Test
    public void colourPickerTintsTheMonoEffect() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        // Effect 5 shows the colour button, holding its initial colour of 229, 170, 110.
        tapAndRender(editor, R.id.thumbnailsView, 5);
        Button button = editor.findViewById(R.id.buttonColor);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(Color.argb(255, 229, 170, 110), ((ColorDrawable) button.getBackground()).getColor());

        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog lay out, so the picker has a real width and
        // height to tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View picker = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap before = preview(editor);
        // A third of the width gives hueAt 360 / 3 = 120, full-saturation green, and a quarter of
        // the height is inside the upper strip half rather than the default band.
        tap(picker, picker.getWidth() / 3f, picker.getHeight() / 4f);    // hue 120 on the strip
        assertFalse(dialog.isShowing());
        assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
        // The picked green closes the dialog, recolours the button and renders the preview at
        // 0x007f00.
        assertEquals(0x007f00, rgb(nextPreview(editor, before)));

        tapAndRender(editor, R.id.thumbnailsView, 3);
        // The colour button is hidden for Pastel and comes back with the green kept when effect 5
        // is chosen again.
        assertEquals(View.GONE, button.getVisibility());
        tapAndRender(editor, R.id.thumbnailsView, 5);
        assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void toolbarSwitchesPanelsAndATapOnThePictureHidesAndShowsIt() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        int[] buttons = {R.id.barEffect, R.id.barMask, R.id.barSettings};
        int[] panels = {R.id.thumbnailsView, R.id.maskView, R.id.adjustPanel};
        // Clicks mask, adjust and then effect, so every button is checked and the effect panel
        // ends up open.
        for (int b : new int[]{1, 2, 0}) {
            editor.findViewById(buttons[b]).performClick();
            for (int p = 0; p < 3; p++) {
                // Exactly one panel is shown at a time, and only its own toolbar button is
                // selected.
                assertEquals(p == b, shown(editor, panels[p]));
                assertEquals(p == b, editor.findViewById(buttons[p]).isSelected());
            }
        }
        View image = editor.findViewById(R.id.imageView1);
        // Each tap on the picture toggles the effect strip. Idling a second lets delayed work on
        // the main looper finish before visibility is checked.
        tap(image, 100, 100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(editor, R.id.thumbnailsView));
        tap(image, 100, 100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(editor, R.id.thumbnailsView));
    }

    /** Picks a size from the Save button's menu and waits for the task's answer. */
    private static void save(ViewActivity editor, int item) throws Exception {
        // Clearing the toasts first makes the latest toast belong to this save.
        ShadowToast.reset();
        editor.findViewById(R.id.barSave).performClick();
        // The item index chooses the output size: 0 gives the normal size and 1 a larger one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Saving closes its progress dialog when done, so the wait ends only once the task has
        // answered.
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void saveWritesAJpegIntoTheFolderOrShowsTheError() throws Exception {
        File folder = new File(app.getCacheDir(), "out");
        // The output folder is read from the default preferences under "folder", and files go into
        // a PelleVan subfolder inside it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("folder", folder.getPath()).commit();
        ViewActivity editor = openEditor(picture).get();
        save(editor, 0);
        File[] saved = new File(folder, "PelleVan").listFiles();
        assertEquals(1, saved.length);
        // The name is a dashed date, then the time in underscore-separated pairs, ending in .jpg.
        assertTrue(saved[0].getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
        assertEquals(saved[0].getAbsolutePath() + " saved", ShadowToast.getTextOfLatestToast());
        Bitmap normal = BitmapFactory.decodeFile(saved[0].getPath());
        // Item 0 writes 470 by 352, and item 1 later writes 512 by 384.
        assertEquals(470, normal.getWidth());
        assertEquals(352, normal.getHeight());

        saved[0].delete();
        save(editor, 1);
        Bitmap small = BitmapFactory.decodeFile(new File(folder, "PelleVan").listFiles()[0].getPath());
        assertEquals(512, small.getWidth());
        assertEquals(384, small.getHeight());

        // A plain file in place of a folder makes the save fail, and the error dialog appears
        // instead of a toast.
        File blocked = new File(app.getCacheDir(), "a-file");
        blocked.createNewFile();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("folder", blocked.getPath()).commit();
        save(editor, 0);
        assertEquals("An error occurs! Please try with a smaller size",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void shareWritesTheNormalSizeAndStartsTheChooser() throws Exception {
        // On a device the public Pictures folder lies in external storage; Robolectric puts it
        // elsewhere, so the folder is set to the device's layout.
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("folder", folder.getPath()).commit();
        ViewActivity editor = openEditor(picture).get();
        editor.findViewById(R.id.barShare).performClick();
        assertTrue(shown(editor, R.id.share_view));
        // The 1024 option is hidden in the unpaid state.
        assertFalse("1024 is for pro only", shown(editor, R.id.radio_1024));
        ((RadioButton) editor.findViewById(R.id.radio_normal)).setChecked(true);
        editor.findViewById(R.id.send_button).performClick();
        // The file is written in the background, so the test waits until the chooser has been
        // started.
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pellevan.XnSketch.fileprovider", stream.getAuthority());
        File[] shared = folder.listFiles();
        assertEquals(1, shared.length);
        // The content URI's path ends in the name of the single file written to the folder.
        assertTrue(stream.getPath().endsWith(shared[0].getName()));
        assertEquals(470, BitmapFactory.decodeFile(shared[0].getPath()).getWidth());
        assertFalse(shown(editor, R.id.share_view));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("output_size", -1));

        // A long press on Share offers the size menu, which shares through the chooser too.
        editor.findViewById(R.id.barShare).performLongClick();
        // Item 1 of the long-press menu shares at 512 pixels wide; the file is found by the URI's
        // last path segment.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(editor).peekNextStartedActivity() != null);
        send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File small = new File(folder, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertEquals(512, BitmapFactory.decodeFile(small.getPath()).getWidth());
    }

    /**
     * The settings screen shows the current folder as its title, changes it through a directory
     * picker, and later saves go there.
     */
    @Test
    public void settingsFolderPickerChoosesWhereSaveWrites() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        RoboMenu menu = new RoboMenu(editor);
        // The unpaid editor's menu offers settings but no promo item.
        editor.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.settings));
        assertNull(menu.findItem(R.id.promo));
        shadowOf(editor).clickMenuItem(R.id.settings);
        // The menu click started PrefsActivity; building it from that same intent continues the
        // flow.
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        File root = Environment.getExternalStorageDirectory();
        Preference folderEntry = prefs.getPreferenceScreen().findPreference("folder");
        // The folder entry first shows external storage's root.
        assertEquals(root.toString(), folderEntry.getTitle().toString());

        File chosen = new File(root, "Sketches");
        chosen.mkdirs();
        ListView list = prefs.getListView();
        // The first row of the preference list is the folder entry, which starts DirectoryPicker
        // for a result.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent request = shadowOf(prefs).getNextStartedActivityForResult().intent;
        DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, request).setup().get();
        // In the picker's layout, child 0 is the choose button and child 1 lists the subfolders by
        // name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) layout.getChildAt(1);
        int index = ((android.widget.ArrayAdapter<String>) folders.getAdapter()).getPosition("Sketches");
        folders.performItemClick(null, index, index);
        layout.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        // Feeding the picker's result back updates the entry's title to the chosen folder.
        shadowOf(prefs).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(chosen.getAbsolutePath(), folderEntry.getTitle().toString());

        save(editor, 0);
        // A save afterwards lands in the chosen folder's PelleVan subfolder.
        assertEquals(1, new File(chosen, "PelleVan").listFiles().length);
    }

    @Test
    public void supportMailsWithTheEditorsSubject() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        shadowOf(editor).clickMenuItem(R.id.support);
        Intent mail = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The editor passes its own subject through Helper.processMenu, which puts it into
        // EXTRA_SUBJECT.
        assertEquals("XnSketch support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void purchaseOpensTheProStorePage() throws Exception {
        ViewActivity editor = openEditor(picture).get();
        editor.findViewById(R.id.purchase_button).performClick();
        // Config.marketLinkForPro appends "Pro" to the app's package name.
        assertEquals("market://details?id=com.pellevan.XnSketchPro", shadowOf(editor).getNextStartedActivity().getDataString());
    }

    @Test
    public void stateIsSavedOnLeavingAndRestoredOnTheNextStart() throws Exception {
        ActivityController<ViewActivity> controller = openEditor(picture);
        ViewActivity editor = controller.get();
        // Choosing effect 0 makes the restored preview white, which the reopened editor must
        // reproduce.
        tapAndRender(editor, R.id.thumbnailsView, 0);
        editor.findViewById(R.id.barSettings).performClick();
        ((SeekBar) editor.findViewById(R.id.seekBarBrightness)).setProgress(150);
        ((SeekBar) editor.findViewById(R.id.seekBarSaturation)).setProgress(130);
        controller.pause().stop().destroy();
        assertEquals(0, settings().getInt("index", -1));
        // Saturation is stored as progress minus 100, so 130 is saved as 30, while the sliders
        // come back at their raw progress.
        assertEquals(30, settings().getInt("saturation", -1));

        editor = openEditor(picture).get();
        assertEquals(0xffffff, rgb(preview(editor)));
        assertEquals(150, progress(editor, R.id.seekBarBrightness));
        assertEquals(130, progress(editor, R.id.seekBarSaturation));
    }

    @Test
    public void rotationKeepsTheParamsAndTheOpenPanel() throws Exception {
        // Runs once with the mask panel open and once with the effect strip open.
        for (int panel : new int[]{R.id.maskView, R.id.thumbnailsView}) {
            ActivityController<ViewActivity> controller = openEditor(picture);
            tapAndRender(controller.get(), R.id.thumbnailsView, 0);
            controller.get().findViewById(panel == R.id.maskView ? R.id.barMask : R.id.barEffect).performClick();
            // recreate() runs the path of a configuration change. Waiting for a white preview
            // shows that effect 0 survived it, and the check after shows the open panel survived
            // too.
            ViewActivity rotated = controller.recreate().get();
            waitFor(() -> rgb(preview(rotated)) == 0xffffff);
            assertTrue(shown(rotated, panel));
            controller.pause().stop().destroy();
        }
    }
}
