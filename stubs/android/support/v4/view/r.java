// Stand-in for the obfuscated support-library name android.support.v4.view.r (ViewCompat);
// hands on to the real support library 28.0.0.
package android.support.v4.view;

import android.view.View;

public final class r {
    private r() {}

    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
