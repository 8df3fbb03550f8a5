/*
 * LinearLayout that, on its first draw, stores the largest bitmap width and height the canvas
 * allows in the static fields of TextureSizeLimits.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    /**
     * A ViewGroup skips onDraw by default, and onDraw is where the limits are read.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    // Records the maximum bitmap size of a hardware-accelerated canvas, then stops drawing
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvases that are not hardware accelerated, and API levels below 14, leave the stored
        // values unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureSizeLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSizeLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turns drawing off again so that later frames no longer call onDraw.
        setWillNotDraw(true);
    }
}
