/*
 * Requests audio focus on the music stream and turns the system's focus-change codes into calls on
 * the FocusCallback given at construction.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
	AudioManager audioManager;
	FocusCallback callback;

	public AudioFocusHandler(Context context, FocusCallback callback) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.callback = callback;
	}

	/**
	 * True only when focus is granted at once; this handler is registered as the listener for
	 * later focus changes.
	 */
	public boolean requestFocus(int focusType) {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				focusType);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (callback != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				callback.onFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			// Permanent and transient loss both report that ducking is not allowed; unknown codes
			// are ignored.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				callback.onFocusLost(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				callback.onFocusLost(true);
				break;
			default:
				break;
			}
		}
	}
}
