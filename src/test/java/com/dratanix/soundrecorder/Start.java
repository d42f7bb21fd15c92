/*
 * Runs the app once to look at it rather than to check it. It starts a fresh process, launches
 * MainActivity, prints the toolbar title, the visible texts and which buttons show, then draws the
 * decor view into a bitmap saved as a PNG. Native graphics mode is what lets the drawing produce
 * real pixels.
 */
package com.dratanix.soundrecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dratanix.soundrecorder.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on Robolectric, its host: launches MainActivity through the launcher intent,
 * grants what it asks for, prints the screen and saves its picture to target/screen.png.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.newProcess();
        MainActivity activity = AppHost.launchMain().get();

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Hidden texts are skipped, so only what the screen shows is printed.
        for (int id : new int[]{R.id.chronometer, R.id.recording_status_text, R.id.subtitle_text, R.id.info_text}) {
            TextView text = activity.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) System.out.println("Text: " + text.getText());
        }
        for (int id : new int[]{R.id.btnList, R.id.btnRecord, R.id.btnPause}) {
            View button = activity.findViewById(id);
            System.out.println("Button " + activity.getResources().getResourceEntryName(id) + ": "
                    + (button.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its size from the launch; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }
}
