/*
 * A text view that always reports itself as focused, so marquee scrolling can run without real
 * focus, and that ignores losses of view or window focus so the scrolling is not stopped.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused()
    {
        // Always true, so every TextView check that calls isFocused treats this view as focused.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Only focus gains reach the superclass; losses are dropped, so the view keeps behaving as
        // focused.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // As with view focus, only window focus gains are passed on, so losing window focus leaves
        // the marquee running.
        if (focused)
        {
            super.onWindowFocusChanged(focused);
        }
    }
}
