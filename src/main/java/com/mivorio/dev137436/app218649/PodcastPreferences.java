/*
 * Hosts the settings screen: an activity that shows PodcastPreferencesFragment under a toolbar
 * with an up button. A static helper reads the default play mode from the default
 * SharedPreferences.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE, which is the same key the fragment's ListPreference edits, and
     * falls back to STREAM when it is unset. The stored value must be a PlayerType constant name,
     * because valueOf throws for anything else.
     */
    public static PlayerType getDefaultPlayerType(Context context)
    {
        PlayerType result = PlayerType.STREAM;

        SharedPreferences pods16228Prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (pods16228Prefs != null)
        {
            String playerType = pods16228Prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            result = PlayerType.valueOf(playerType);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // The layout's toolbar becomes the support action bar only when it is present; the setup
        // below then applies to whichever action bar exists.
        toolbar = (Toolbar)(findViewById(R.id.toolbar));
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // AdLoader is told that this activity stopped, after the superclass has finished its
        // onStop.
        AdLoader.activityStopped(this);
    }
}
