package com.mivorio.dev137436.app218649;

import android.content.Context;

import java.util.Arrays;

/**
 * Entries of the home screen: an activity's id is the index of its class name in
 * R.array.activity_000_classes (-1 when absent), its name the parallel title.
 */
public final class AppResources {
    private AppResources() {}

    public static int getActivityId(Context context) {
        return getActivityId(context, context.getClass().getName());
    }

    public static int getActivityId(Context context, String activityClassName) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activityClassName);
    }

    public static String getActivityName(Context context, int activityId) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return activityId >= 0 && activityId < titles.length ? titles[activityId] : "";
    }
}
