// Stand-in for the obfuscated support-library name android.support.v4.view.h: the real
// NestedScrollingChild of support library 28.0.0.
package android.support.v4.view;

public interface h extends NestedScrollingChild {}
