/*
 * Starts the app's launcher activity under Robolectric and prints its visible view tree, showing
 * each view that has a resource id or text. With the image property set, the launcher gets a SEND
 * intent carrying that file instead. The activity it then starts is opened as the editor through
 * TestSupport, the editor's preview bitmap is written to target/preview.png, and the editor's
 * views are printed. The launcher must be fully set up before its started intent can be read.
 */
package com.pellevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start example, not a test: `mvn -B test -Dtest=StartApp [-Dimage=path]` starts the app
 * under Robolectric as Android would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String image = System.getProperty("image", "");
        // The SEND intent keeps the launcher's component, so the share goes to that same activity;
        // the path is made absolute so the file Uri does not depend on the working directory.
        if (!image.isEmpty())
            launch = new Intent(Intent.ACTION_SEND).setComponent(launch.getComponent()).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        Class<Activity> launcherClass = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible in turn, so the printed tree
        // is the one first shown on screen.
        Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
        System.out.println("== " + launcherClass.getName());
        print(launcher.getWindow().getDecorView(), "");
        if (image.isEmpty())
            return;

        // Robolectric records the intent the launcher passed to startActivity while handling the
        // share instead of starting anything; this reads it back to open the editor by hand.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Activity editor = TestSupport.openEditor(started).get();
        Bitmap preview = TestSupport.preview(editor);
        File out = new File("target/preview.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored and the file keeps the bitmap's
            // exact pixels.
            preview.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== " + editor.getClass().getName() + ": preview " + preview.getWidth() + "x"
                + preview.getHeight() + " written to " + out.getAbsolutePath());
        print(editor.getWindow().getDecorView(), "");
    }

    /**
     * Walks the tree depth first, adding two spaces per level. An invisible or gone view is
     * skipped along with all its children, while a view with neither id nor text prints no line
     * but its children are still visited.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Ids of zero or below, such as View.NO_ID, give no name; otherwise only the entry part of
        // the resource name is printed.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
