/*
 * A WebView that acts as a vertical nested-scrolling child, delegating the NestedScrollingChild
 * calls to a support-library helper. In onTouchEvent, each drag step is offered to the nested
 * parent before the WebView scrolls, and the part the WebView can't use is passed on afterwards.
 * totalOffset sums how far the parent moved this view in the window since ACTION_DOWN, so event
 * coordinates stay consistent while the view moves.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements android.support.v4.view.NestedScrollingChild
{
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Previous touch Y in view coordinates, adjusted by any shift the parent caused.
     */
    private int lastTouchY;
    /**
     * Reset on ACTION_DOWN and added to every event's Y, so coordinates are measured as if the
     * view hadn't moved.
     */
    private int totalOffset;
    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    /**
     * Output arrays reused for every dispatch; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context)
    {
        super(context);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initNestedHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initNestedHelper();
    }

    /**
     * Each constructor calls this so childHelper exists before any delegate or touch handling uses
     * it.
     */
    private void initNestedHelper()
    {
        childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
    @Override public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        // Only touch-type nested scrolls are tracked, matching startNestedScroll and
        // stopNestedScroll below.
        return childHelper.hasNestedScrollingParent(android.support.v4.view.ViewCompat.TYPE_TOUCH);
    }

    @Override public boolean isNestedScrollingEnabled()
    {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean returnValue = false;

        // A copy that collects the extra parent offsets during a move; it is passed to the WebView
        // and recycled at the end.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);

        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN)
            totalOffset = 0;

        // Raw Y is read before any offset is applied; lastTouchY and deltaY use this unshifted
        // value.
        final int y = (int)ev.getY();
        ev.offsetLocation(0, totalOffset);
        trackedEvent.offsetLocation(0, totalOffset);

        switch (action)
        {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Finishing, cancelling or changing pointers ends the nested scroll before normal
                // handling.
                stopNestedScroll();

                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_DOWN:

                lastTouchY = y;
                // Starting the vertical nested scroll on down lets the parent join the move steps.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastTouchY 500 and y 460 give deltaY 40.
                int deltaY = lastTouchY - y;

                // The parent may take part first; if it consumes 30 of 40, only 10 remain for the
                // WebView, and its window shift is added to totalOffset.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset))
                {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalOffset += scrollOffset[1];
                }

                final int oldY = getScrollY();
                lastTouchY = y - scrollOffset[1];
                // Scrolling stops at the top: with scrollY 0 and deltaY -25, dyConsumed is 0 and
                // dyUnconsumed -25 goes to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset))
                {
                    // Any further shift from the parent moves the tracking point and the running
                    // offset alike.
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    totalOffset += scrollOffset[1];
                }

                // The WebView does its own scrolling from the shifted copy, not the original
                // event.
                returnValue = super.onTouchEvent(trackedEvent);
                break;
        }
        // The obtained copy is recycled on every path, since each case breaks here.
        trackedEvent.recycle();
        return returnValue;
    }

    @Override public void setNestedScrollingEnabled(boolean enabled)
    {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return childHelper.startNestedScroll(axes, android.support.v4.view.ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll()
    {
        childHelper.stopNestedScroll(android.support.v4.view.ViewCompat.TYPE_TOUCH);
    }
}
