// Stand-in for the obfuscated support-library name android.support.v4.content.a_2
// (ContextCompat); hands on to the real support library 28.0.0.
package android.support.v4.content;

import android.content.Context;

public final class a_2 {
    private a_2() {}

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
