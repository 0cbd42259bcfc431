package com.pellevan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.pellevan.XnSketch.R;
import com.pellevan.XnSketchBase.ViewActivity;
import com.pellevan.XnSketchBase.XnSketchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void smoke() throws Exception {
        XnSketchActivity a = Robolectric.buildActivity(XnSketchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNotNull(a.findViewById(R.id.buttonGallery));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ViewActivity.class).putExtra("uri", Uri.fromFile(f).toString()).putExtra("filename", "");
        ViewActivity v = Robolectric.buildActivity(ViewActivity.class, i).setup().get();
        for (int k = 0; k < 200; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        ImageView iv = v.findViewById(R.id.imageView1);
        Bitmap p = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        System.out.println("PREVIEW " + p.getWidth() + "x" + p.getHeight() + " px=" + Integer.toHexString(p.getPixel(5, 5)) + " h=" + iv.getHeight());
        android.view.ViewGroup t = v.findViewById(R.id.thumbnailsView);
        System.out.println("THUMBS children=" + t.getChildCount() + " w=" + t.getWidth() + " h=" + t.getHeight());
    }
}
