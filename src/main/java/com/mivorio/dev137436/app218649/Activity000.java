/*
 * Home screen that lists the titles of R.array.activity_000_titles and opens the entry at the same
 * index in R.array.activity_000_classes when one is tapped. onCreate reads the class names once,
 * and the click listener looks them up by list position. open either runs the Market79527 entry's
 * own intent or starts the activity by class name. The analytics session ends only when this
 * screen itself finishes.
 */
package com.mivorio.dev137436.app218649;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.flurry.android.a;

/**
 * The home screen ("activity 000"): lists the app's screens by title and opens the tapped one.
 */
public class Activity000 extends MivorioActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a.a(this, new AppLaunchListener());
        setToolbarTitle(R.string.app_name);
        // Read once so the listener can index it by position. It must match the titles array entry
        // for entry, because the list shows titles but opens classes by the same index.
        final String[] classNames = getParentClassNamesArray();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(classNames[position]);
            }
        });
    }

    void open(String className) {
        // The Market79527 entry is not started by class name; it runs its own intent instead.
        if (Market79527.class.getName().equals(className)) {
            new Market79527().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, className));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing keeps a rotation or other recreation from ending the session, so only
        // leaving the home screen ends it.
        if (isFinishing()) {
            Analytics.endSession();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
