/*
 * Sets the builder's g field to PREFER_ARGB_8888 when a is called with the builder.
 */
package com.mivorio.dev137436.app218649;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888; // decode images as ARGB_8888
    }
}
