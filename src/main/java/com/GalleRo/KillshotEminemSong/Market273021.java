/*
 * Opens the app's store listing from the sublink string resource, choosing the store by build type
 * through the IntentUtils checks. Each branch passes IntentUtils.openStoreLink an app-scheme link
 * and a web fallback.
 */
package com.GalleRo.KillshotEminemSong;

import android.content.Context;
import android.widget.Toast;

public class Market273021 {
    /**
     * In the first vendor build, an empty app ID shows a toast. In the second, a null or empty URI
     * does nothing at all. Every other build goes to the Play store.
     */
    public void runIntent(Context activityContext) {
        Context applicationContext = activityContext.getApplicationContext();
        String sublink = applicationContext.getResources().getString(R.string.Market273021_sublink);
        if (IntentUtils.isAmazonBuild()) {
            String amazonAppId = IntentUtils.getAmazonAppId(sublink);
            if (amazonAppId.length() > 0) {
                IntentUtils.openStoreLink(activityContext, "amzn://apps/" + amazonAppId, "http://www.amazon.com/gp/mas/dl/" + amazonAppId);
            } else {
                Toast.makeText(activityContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentUtils.isSamsungBuild()) {
            String samsungAppLocalUri = IntentUtils.getSamsungAppUri(activityContext, sublink);
            if (samsungAppLocalUri != null && !samsungAppLocalUri.equals("")) {
                IntentUtils.openStoreLink(activityContext, samsungAppLocalUri, samsungAppLocalUri);
            }
        } else {
            openPlayLink(activityContext, sublink);
        }
    }

    private static void openPlayLink(Context activityContext, String sublink) {
        IntentUtils.openStoreLink(activityContext, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?") ? new StringBuilder("http://play.google.com/store/apps/") : sublink.startsWith("dev?") ? new StringBuilder("https://play.google.com/store/apps/") : new StringBuilder("http://play.google.com/store/")).append(sublink).toString());
    }
}
