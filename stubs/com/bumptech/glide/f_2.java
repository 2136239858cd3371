// Stand-in for the image library's builder (obfuscated com.bumptech.glide.f_2): holds the decode
// format that a module sets.
package com.bumptech.glide;

public class f_2 {
    public com.bumptech.glide.load.a_2 g;
}
