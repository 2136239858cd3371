/*
 * Starts the launcher activity under Robolectric and shows what it displays. It prints the
 * screen's title and every item of its R.id.list adapter. It then lays out and draws the window at
 * 480×800 and saves the image as target/screenshot.png. Native graphics mode makes the draw
 * produce real pixels.
 */
package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app (README: "Start the app"): the launcher activity under Robolectric; prints
 * what the screen shows and writes target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        // AppRun.launch resolves the launch intent and runs the activity through setup, so it has
        // been created, started and resumed.
        Activity home = AppRun.launch();
        System.out.println("Screen: " + home.getTitle());
        ListView list = (ListView) home.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        View root = home.getWindow().getDecorView();
        // A detached decor view has no size, so it is measured and laid out by hand at the same
        // 480×800 as the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the JVM's working directory, and the folder must
        // already exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
