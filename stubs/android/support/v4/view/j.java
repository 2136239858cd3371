// Stand-in for the obfuscated support-library name android.support.v4.view.j: hands on to the
// real NestedScrollingChildHelper of support library 28.0.0 (type 0 is ViewCompat.TYPE_TOUCH).
package android.support.v4.view;

import android.view.View;

public class j {
    private final NestedScrollingChildHelper helper;
    /** Enabled flag, kept equal to the helper's isNestedScrollingEnabled(). */
    public boolean a;

    public j(View view) {
        helper = new NestedScrollingChildHelper(view);
    }

    public boolean a(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean a(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public boolean a(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean a(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public boolean a(int type) {
        return helper.hasNestedScrollingParent(type);
    }

    public void a(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
        a = helper.isNestedScrollingEnabled();
    }

    public boolean a(int axes, int type) {
        return helper.startNestedScroll(axes, type);
    }

    public void b(int type) {
        helper.stopNestedScroll(type);
    }
}
