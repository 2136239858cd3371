package com.mivorio.dev137436.app218649;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links: store links for Market79527. */
public final class LinkUtils {
    private LinkUtils() {}

    /** This build is for Google Play, not the Amazon store. */
    public static boolean isAmazonStore() {
        return false;
    }

    /** This build is for Google Play, not another store. */
    public static boolean isOtherStore() {
        return false;
    }

    /** The app id of a store link ("details?id=..."), or "" when it names none. */
    public static String extractAppId(String link) {
        int start = link.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = link.indexOf('&', start);
        return link.substring(start + 3, end < 0 ? link.length() : end);
    }

    /** The store address of a link, or null when it names no app. */
    public static String getStoreUri(Context context, String link) {
        String appId = extractAppId(link);
        return appId.length() == 0 ? null : "market://details?id=" + appId;
    }

    /** Opens url, or fallbackUrl when no app takes url. */
    public static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
