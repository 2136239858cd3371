package com.mivorio.dev137436.app218649;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links: links into another screen's HTML archive, links for other apps, store links. */
public final class LinkUtils {
    /** Where every screen's HTML archive lies: file:///android_asset/<screen class>/<page>. */
    private static final String ASSET_ROOT = "file:///android_asset/";

    private LinkUtils() {}

    /** A link to a page of a screen's HTML archive, which the app opens in that screen. */
    public static boolean isInternalLink(String url) {
        return url.startsWith(ASSET_ROOT) && url.indexOf('/', ASSET_ROOT.length()) > ASSET_ROOT.length();
    }

    /**
     * Opens the home screen's entry whose archive the link points into, at the linked page
     * (NAVIGATION_PAGE). False when the archive is the calling screen's own or no entry's.
     */
    public static boolean openInternalLink(Activity activity, String url) {
        int folderEnd = url.indexOf('/', ASSET_ROOT.length());
        String screen = LinkUtils.class.getPackage().getName() + "." + url.substring(ASSET_ROOT.length(), folderEnd);
        if (screen.equals(activity.getClass().getName()) || AppResources.getActivityId(activity, screen) < 0) {
            return false;
        }
        activity.startActivity(new Intent().setClassName(activity, screen)
                .putExtra("com.mivorio.dev137436.app218649.NAVIGATION_PAGE", url.substring(folderEnd)));
        return true;
    }

    /** Hands the link to an app that views it; throws ActivityNotFoundException when none does. */
    public static void openExternal(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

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
