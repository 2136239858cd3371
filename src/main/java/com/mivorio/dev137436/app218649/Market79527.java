/*
 * Opens the store page named by the Market79527_sublink string resource, picking the URL format
 * from which store LinkUtils reports. Each branch hands LinkUtils.openUrlWithFallback a primary
 * URL and a web fallback, except when no URL can be built.
 */
package com.mivorio.dev137436.app218649;

import android.content.Context;
import android.widget.Toast;

public class Market79527
{
    // region Market79527Companion
    public void runIntent(Context context)
    {
        String link = context.getApplicationContext().getResources().getString(R.string.Market79527_sublink);

        if (LinkUtils.isAmazonStore())
        {
            // An empty id means the link can't be mapped, and the user gets a toast instead.
            String appId = LinkUtils.extractAppId(link);

            if (appId.length() > 0)
            {
                // App-scheme URL first, web page fallback, both ending in the extracted id.
                String url1 = "amzn://apps/" + appId;
                String url2 = "http://www.amazon.com/gp/mas/dl/" + appId;

                LinkUtils.openUrlWithFallback(context, url1, url2);
            }
            else
            {
                // no application was found for the link, toast it
                Toast toast = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else if (LinkUtils.isOtherStore())
        {
            String uri = LinkUtils.getStoreUri(context, link);

            // A null or empty store URI does nothing, with no toast.
            if (uri != null && !uri.equals(""))
                LinkUtils.openUrlWithFallback(context, uri, uri);
        }
        else
        {
            String url1 = "market://" + link;
            String url2 = "http://play.google.com/store/";

            // The web fallback prefix depends on the link's start: "details?" and "developer?" go
            // under the apps path, "dev?" uses the apps path over https, and any other link goes
            // under the store root.
            if (link.startsWith("details?") || link.startsWith("developer?"))
                url2 = "http://play.google.com/store/apps/";
            else if (link.startsWith("dev?"))
                url2 = "https://play.google.com/store/apps/";

            url2 += link;

            LinkUtils.openUrlWithFallback(context, url1, url2);
        }
    }
    // endregion
}
