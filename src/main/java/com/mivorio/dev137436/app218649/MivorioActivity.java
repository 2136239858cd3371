package com.mivorio.dev137436.app218649;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the screen through the setContentView() hook, sets up the
 * support Toolbar and Up navigation, and reports page views.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Tells whether a screen can go up to its parent: the screens listed in the parent's
     * array of class names can.
     */
    public static class ParentChecker {
        public ParentChecker() {}

        public boolean isReachable(MivorioActivity activity, String themeName) {
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Colours for the toolbar area once known; -1 = no value. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the screen that opened this one: the home screen or the episode's list.
        if (item.getItemId() == android.R.id.home && (isParentReachable() || isDetailActivity())) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.activityStopped(this);
    }
}
