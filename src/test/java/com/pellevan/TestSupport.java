/*
 * Helpers shared by the tests and StartApp. newProcess clears static state that would otherwise
 * carry over between tests in one JVM, and picture writes a fixed image into the app's cache.
 * waitFor drives the main looper until a condition holds. openEditor builds on waitFor through
 * preview and nextPreview: it starts ViewActivity and returns once a loaded preview has replaced
 * the one shown after onCreate. tap, drag and tapItem send synthetic touch sequences straight to a
 * view.
 */
package com.pellevan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pellevan.XnSketch.R;
import com.pellevan.XnSketchBase.ViewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests and the start example: pictures, waiting, taps, the editor. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * FileProvider keeps each authority's folders in a static cache, while Robolectric gives every
     * test new folders: the tests start with an empty cache, as a new process does.
     */
    public static void newProcess() throws Exception {
        // Reflection on the private static field; if the field is absent, getDeclaredField throws
        // NoSuchFieldException and the test stops there.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The static isPro flag is reset too, so a value one test sets does not carry into the
        // next test in the same JVM.
        com.pellevan.XnSketchBase.Config.isPro = false;
    }

    /** A 40x30 PNG, red on the left, blue on the right, with a white bar across. */
    public static File picture(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 30; y++)
            for (int x = 0; x < 40; x++)
                b.setPixel(x, y, y >= 12 && y < 18 ? Color.WHITE : x < 20 ? Color.RED : Color.BLUE);
        // A second call with the same name overwrites the earlier file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds, each advancing the main looper clock by 10 ms and then sleeping 5 ms
        // of real time for background threads, which idleFor does not run: about 20 s of looper
        // time and at least 10 s of real time before failing. The condition is checked only after
        // the first idle.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(5);
        }
        // fail throws AssertionError, so a caller never goes on after a timeout.
        fail("timed out");
    }

    public static Bitmap preview(Activity editor) {
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
    }

    /** Waits until the editor shows a preview other than the given bitmap. */
    public static Bitmap nextPreview(Activity editor, Bitmap before) throws InterruptedException {
        // The comparison is by identity: only a new Bitmap object counts, even one with the same
        // pixels, and drawing into the old bitmap does not.
        waitFor(() -> preview(editor) != before);
        return preview(editor);
    }

    /** Starts the editor as the launcher does, and waits for its first preview. */
    public static ActivityController<ViewActivity> openEditor(Intent intent) throws InterruptedException {
        ActivityController<ViewActivity> controller = Robolectric.buildActivity(ViewActivity.class, intent).create();
        // Read right after create, so the editor must already hold a BitmapDrawable in imageView1;
        // that bitmap is the baseline the wait compares against.
        Bitmap loaded = preview(controller.get());
        // The remaining steps of setup(), split off so the baseline can be taken before start.
        controller.start().postCreate(null).resume().visible();
        nextPreview(controller.get(), loaded);
        return controller;
    }

    public static ActivityController<ViewActivity> openEditor(File picture) throws InterruptedException {
        return openEditor(new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class)
                .putExtra("filename", "").putExtra("uri", Uri.fromFile(picture).toString()));
    }

    /** A finger's tap at (x, y) in the view's own coordinates. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t; the up comes 50 ms later, well under the long-press
        // timeout, so the view sees a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's drag from (x1, y) to (x2, y), in steps. */
    public static void drag(View view, float x1, float x2, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Ten moves, 100 ms apart, in float steps: from 0 to 100 they reach 10, 20, up to 100 at
        // t+1000, so the up at t+1100 adds no movement.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** Taps item i of a strip, first scrolling it into view as a user would. */
    public static void tapItem(View strip, int i) {
        // Runs pending main-looper tasks first, so the strip's children exist and have their
        // positions.
        shadowOf(Looper.getMainLooper()).idle();
        View child = ((android.view.ViewGroup) strip).getChildAt(i);
        strip.scrollTo(child.getLeft(), 0);
        // Uses the scroll the strip actually took, since it may clamp scrollTo: with a child at
        // left 300 and width 100, a scroll of 300 taps at x 50, while a scroll clamped to 250 taps
        // at x 100. The y value assumes the child starts at the strip's top.
        tap(strip, child.getLeft() - strip.getScrollX() + child.getWidth() / 2f, child.getHeight() / 2f);
    }
}
