// Stand-in for the image library's module interface (obfuscated com.bumptech.glide.d.a): the
// options step of a module. Nothing in the app loads images, so it only lets GlideConfiguration
// compile.
package com.bumptech.glide.d;

public interface a {
    void a(com.bumptech.glide.f_2 builder);
}
