package com.mivorio.dev137436.app218649;

/** The GPU's bitmap size limits, as the first hardware-accelerated draw reports them. */
final class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
