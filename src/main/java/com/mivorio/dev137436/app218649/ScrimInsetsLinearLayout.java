/*
 * A linear layout that paints a scrim drawable over the system window insets it receives, on top
 * of its children. The drawable comes from index 0 of the same styleable set as the frame variant.
 * fitSystemWindows stores the insets and schedules a redraw, and draw fills full-width top and
 * bottom bands plus left and right bands between them, so corners are painted once.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    /**
     * Reads the scrim drawable from the styled attributes and recycles the TypedArray right after.
     * Drawing stays off until fitSystemWindows turns it on.
     */
    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.ScrimStyleIds.ScrimInsetsFrameLayout,
                                                               defStyle, 0);
        if (attributes != null)
        {
            scrimDrawable = attributes.getDrawable(0);
            attributes.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Children are drawn first, so the scrim covers them.
        super.draw(canvas);

        // Example: width 720, height 1280, top 48, bottom 96, left and right 0 give bands 0..48
        // and 1184..1280, and empty side strips.
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrimDrawable != null)
        {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the visible edges while
            // the content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Restores the canvas to its state before the translation, so later drawing is
            // unaffected.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The insets are copied because the Rect belongs to the caller. Drawing is turned on only
        // when there is a drawable. Returning true consumes the insets without applying them as
        // padding.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrimDrawable != null)
        {
            // Registering as callback lets a changing drawable redraw this view; it is cleared on
            // detach so the drawable stops referring to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback
    {

    }

    private InsetsCallback insetsCallback;

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        // Only stored here; the interface declares no methods.
        this.insetsCallback = insetsCallback;
    }

}
