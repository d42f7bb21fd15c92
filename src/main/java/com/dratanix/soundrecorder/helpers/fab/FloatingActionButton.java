/*
 * Every colour change rebuilds the whole background. updateBackground makes a new
 * StateListDrawable from two oval ShapeDrawables: the pressed colour first, then the normal colour
 * as the catch-all. The constructor starts from the primary and primary_dark colours, and each
 * setter replaces one of them and rebuilds.
 */
package com.dratanix.soundrecorder.helpers.fab;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.dratanix.soundrecorder.R;

/**
 * A round button that shows its icon on a circle of one colour, and of another while pressed.
 */
public class FloatingActionButton extends ImageButton {

    private int colorNormal;
    private int colorPressed;

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorNormal = ContextCompat.getColor(context, R.color.primary);
        colorPressed = ContextCompat.getColor(context, R.color.primary_dark);
        updateBackground();
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, circle(colorPressed));
        // The empty state set matches any state, so it must come after the pressed entry; added
        // first, it would hide the pressed colour.
        background.addState(new int[]{}, circle(colorNormal));
        setBackground(background);
    }

    private static ShapeDrawable circle(int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        return circle;
    }
}
