package com.mivorio.dev137436.app218649;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference screen that keeps each list preference's summary in step with its value while the
 * fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference defaultPlayModePreference;

    @Override
    public final void a()
    {
        // Must run after super.onCreate has created the preference manager.
        if (a_4 == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c);

        // Replace the current preference screen if it changed.
        final PreferenceManager preferenceManager = a_4;
        boolean changed;
        // The screen is swapped, and l() called on the old one, only when a different instance
        // comes back.
        if (preferenceScreen != preferenceManager.c)
        {
            if (preferenceManager.c != null)
            {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            changed = true;
        }
        else
        {
            changed = false;
        }

        if (changed && preferenceScreen != null)
        {
            b = true;
            // Message 1 is posted only if none is pending, so repeated changes cause one post.
            if (c_3 && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume relies on this being set and on the key naming a ListPreference.
        defaultPlayModePreference = (ListPreference)this.a_4.c.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshed on every resume, because changes made while paused reach no listener.
        defaultPlayModePreference.a((CharSequence)defaultPlayModePreference.f().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
        {
            // Registered only while resumed and removed in onPause, so the listener is never left
            // attached to the shared preferences.
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
        {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference preference = a(key);
        // Keys that are unknown or not list preferences fail instanceof and are ignored.
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            preference.a(listPreference.f());
        }
    }
}
