// Stand-in for the obfuscated support-library name android.support.v4.view.g (MenuItemCompat
// with its progress layout folded in); hands on to the real support library 28.0.0.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev137436.app218649.R;

public final class g {
    private g() {}

    /** Starts the refresh spinner: the item's action view becomes an indeterminate progress bar. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
    }

    /** Stops the refresh spinner. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }
}
