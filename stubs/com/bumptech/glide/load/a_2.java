// Stand-in for the image library's decode format (obfuscated com.bumptech.glide.load.a_2).
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
