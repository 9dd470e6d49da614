package com.google.mlkit.vision.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ML Kit's sample overlay, on which the scanner draws what it finds. This stand-in
 * draws nothing: it is only the view that activity_game_2 holds and that the camera source takes.
 */
public class GraphicOverlay extends View {

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
