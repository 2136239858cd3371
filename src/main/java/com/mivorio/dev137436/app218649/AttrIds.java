package com.mivorio.dev137436.app218649;

/** Styleables of the app's own views. */
final class AttrIds {
    private AttrIds() {}

    static final class ScrimStyleIds {
        /** Index 0: the drawable painted over the insets. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
