/*
 * Robolectric tests with native graphics, so views can be drawn into bitmaps and their pixels
 * checked. Each test starts from fresh process state and a launched MainActivity. One test drives
 * the record button through a real start and stop of the service. It checks button colours, icons,
 * the pause button's visibility and the shared visualizer. The other draws a standalone
 * VisualizerView at a fixed size and checks its lines pixel by pixel.
 */
package com.dratanix.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.dratanix.soundrecorder.activities.MainActivity;
import com.dratanix.soundrecorder.helpers.VisualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's buttons and visualizer, idle and recording. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        AppHost.newProcess();
        activity = AppHost.launchMain().get();
    }

    private static int colorOf(View button, boolean pressed) {
        // Setting the pressed state picks the StateListDrawable entry; its current drawable is the
        // oval whose paint colour is returned.
        button.setPressed(pressed);
        return ((ShapeDrawable) button.getBackground().getCurrent()).getPaint().getColor();
    }

    private static int iconOf(int id, MainActivity activity) {
        // Compares the resource id the icon was created from, not its pixels.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap drawn(View view) {
        // The view must already have a size, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void recordButtonsChangeWhileRecording() throws Exception {
        View record = activity.findViewById(R.id.btnRecord);
        View pause = activity.findViewById(R.id.btnPause);
        assertEquals(ContextCompat.getColor(activity, R.color.primary), colorOf(record, false));
        assertEquals(ContextCompat.getColor(activity, R.color.primary_dark), colorOf(record, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnList).getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        record.performClick();
        AppHost.runServices();
        assertEquals(R.drawable.ic_stop_white_24dp, iconOf(R.id.btnRecord, activity));
        assertEquals(View.VISIBLE, pause.getVisibility());
        VisualizerView visualizer = MainActivity.visualizerView;
        // 30000 of a maximum of 65534 reaches almost half the middle-height above and below
        // centre. A single line sits 4 from the right edge, so that pixel on the middle row is
        // painted.
        visualizer.addAmplitude(30000);
        int line = drawn(visualizer).getPixel(visualizer.getWidth() - 4, visualizer.getHeight() / 2);
        assertEquals(ContextCompat.getColor(activity, R.color.default_status_color), line);

        // Gives the recorder a real take at its output path before the stop.
        AppHost.speak();
        record.performClick();
        AppHost.runServices();
        assertEquals(R.drawable.ic_record, iconOf(R.id.btnRecord, activity));
        assertEquals(View.GONE, pause.getVisibility());
        // After the stop the same pixel is empty, so the visualizer has been cleared.
        assertEquals(Color.TRANSPARENT, drawn(visualizer).getPixel(visualizer.getWidth() - 4, visualizer.getHeight() / 2));
    }

    @Test
    public void visualizerDrawsTheAmplitudesScaledToItsHeight() {
        VisualizerView view = new VisualizerView(activity, null);
        // At 100 by 40, addAmplitude fits 25 lines and the middle row is y 20.
        view.layout(0, 0, 100, 40);
        view.addAmplitude(2 * 32767f);
        view.addAmplitude(32767f);
        Bitmap bitmap = drawn(view);

        // The newest line at the right, half as tall as the one before it.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(99, 20));
        // The lines sit at x 92 and 96. The first, at full scale, spans y 0 to 40; the second, at
        // half, spans 10 to 30. So (96,5) is empty while (96,15) and (92,1) are painted. (99,20)
        // lies right of the last line and (88,20) left of the first.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(96, 5));
        assertEquals(ContextCompat.getColor(activity, R.color.default_status_color), bitmap.getPixel(96, 15));
        assertEquals(ContextCompat.getColor(activity, R.color.default_status_color), bitmap.getPixel(92, 1));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(88, 20));

        view.reset();
        // reset also invalidates, so the redraw leaves the first line's place empty.
        assertEquals(Color.TRANSPARENT, drawn(view).getPixel(92, 20));
    }
}
