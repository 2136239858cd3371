// Stand-in for the analytics service's listener (obfuscated com.flurry.android.b): a() runs when
// the session has started.
package com.flurry.android;

public interface b {
    void a();
}
