/*
 * Runs a given animation on a view when posted, keeping only a weak reference so a pending run
 * never keeps the view alive.
 */
package com.mivorio.dev137436.app218649;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(View v, Animation anim) {
		viewRef = new WeakReference<View>(v);
		
		animation = anim;		
	}
	
	@Override
	public void run() {
		final View v = viewRef.get();
		final Animation anim = animation;
		// Skips quietly if the view was collected or is GONE.
		if (v != null && anim != null && v.getVisibility() != View.GONE) {			
			v.startAnimation(anim);
		}
	}
}
