/*
 * A LinearLayout that records the canvas's maximum bitmap width and height into the static
 * TextureLimits fields on its first draw, then turns its own drawing off.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; turning that off lets the one measuring draw
        // happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // isHardwareAccelerated and the maximum bitmap size getters need API 14; software canvases
        // leave TextureLimits unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            if (canvas.isHardwareAccelerated())
            {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // Drawing is turned off after the first draw, so the limits are sampled once even if that
        // draw wasn't accelerated.
        setWillNotDraw(true);
    }
}
