/*
 * Receives audio focus gains and losses; canDuck means playback may continue more quietly.
 */
package com.mivorio.dev137436.app218649;

public interface FocusCallback {
	void onFocusGained();
	void onFocusLost(boolean canDuck);
}
