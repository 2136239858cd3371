/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * equal to its selected entry. It listens to the default SharedPreferences only while resumed,
 * registering in onResume and unregistering in onPause.
 */
package com.mivorio.dev137436.app218649;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference defaultPlayModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // Cached for onResume, which needs a preference with key DEFAULT_PLAY_MODE in the XML.
        defaultPlayModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The summary is set once on resume because the listener only fires on later changes. The
        // getEntry result is dereferenced, so a selected value is required.
        defaultPlayModePreference.setSummary((CharSequence)defaultPlayModePreference.getEntry().toString());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null)
        {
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
        // Keys that have no list preference on this screen are ignored, because findPreference
        // returns null for them and null fails instanceof.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference)preference;
            preference.setSummary(listPreference.getEntry());
        }
    }
}
