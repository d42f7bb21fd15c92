/*
 * Holds the amplitudes that addAmplitude appends and trims to the view's width. onDraw paints them
 * as vertical lines centred on the middle row, aligned to the right so the newest sits at the
 * right edge. addAmplitude does not invalidate, so a new amplitude shows at the next draw, while
 * reset clears the list and invalidates.
 */
package com.dratanix.soundrecorder.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dratanix.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recorder's amplitudes as vertical lines, the newest at the right, each as tall as its
 * share of the largest amplitude that RecordingService reports.
 */
public class VisualizerView extends View {

    /** MediaRecorder.getMaxAmplitude gives up to 32767, which RecordingService doubles. */
    private static final float MAX_AMPLITUDE = 2 * 32767f;
    private static final float LINE_SPACING = 4;

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.default_status_color));
        // One pixel narrower than the spacing, which leaves a gap between neighbouring lines.
        linePaint.setStrokeWidth(LINE_SPACING - 1);
    }

    /** Keeps the amplitude, dropping the oldest ones that no longer fit across the view. */
    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        // With a width of 100, 25 lines fit. Before layout the width is 0, so nothing is kept.
        int fitting = (int) (getWidth() / LINE_SPACING);
        while (amplitudes.size() > fitting) {
            amplitudes.remove(0);
        }
    }

    public void reset() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        // Starts far enough from the right edge to fit every line: two lines in a 100-wide view
        // sit at x 92 and 96.
        float x = getWidth() - amplitudes.size() * LINE_SPACING;
        for (float amplitude : amplitudes) {
            // The half-height is a share of the maximum. In a view 40 high, 65534 gives 20 and
            // 32767 gives 10 above and below the middle.
            float half = amplitude / MAX_AMPLITUDE * middle;
            canvas.drawLine(x, middle - half, x, middle + half, linePaint);
            x += LINE_SPACING;
        }
    }
}
