/*
 * Text view that draws its text twice per frame: first in the normal text color with a black drop
 * shadow, then again with a vertical red-to-yellow gradient painted over it.
 */
package fr.belmevan.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import fr.belmevan.R;

public class GradientTextView extends AppCompatTextView {

    public GradientTextView(Context context) {
        super(context);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // First pass draws the shadow, second pass draws the gradient text on top
        getPaint().setShader(null);
        // The shader was just cleared because the paint still holds the gradient from the previous
        // frame; without that the shadow pass would be drawn in the gradient too.
        getPaint().setShadowLayer(1.5f, 1f, 10f, Color.BLACK);
        super.onDraw(canvas);
        getPaint().clearShadowLayer();

        // Rebuilt on each draw from getHeight, so it follows size changes; the color stays red
        // down to 40% of the height, blends to yellow by 90%, and REPEAT tiles it past the bottom.
        Shader textShader = new LinearGradient(0, 0, 0, getHeight(),
                new int[]{ContextCompat.getColor(getContext(), R.color.red300)
                        , ContextCompat.getColor(getContext(), R.color.yellow100)},
                new float[]{0.4f, 0.9f}, Shader.TileMode.REPEAT);
        getPaint().setShader(textShader);
        super.onDraw(canvas);
    }
}
