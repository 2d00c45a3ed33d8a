package com.GalleRo.KillshotEminemSong;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Intents for the links the app hands to other apps, and the store this build is made for. */
public class IntentUtils {

    /** The store this build is made for: "play", "amazon" or "samsung". */
    static String store = "play";

    public static boolean isAmazonBuild() {
        return "amazon".equals(store);
    }

    public static boolean isSamsungBuild() {
        return "samsung".equals(store);
    }

    /** The Amazon app id of a "details?id=" sublink, or "" for any other sublink. */
    public static String getAmazonAppId(String sublink) {
        String packageName = packageOf(sublink);
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The Samsung store address of a "details?id=" sublink, or null for any other sublink. */
    public static String getSamsungAppUri(Context context, String sublink) {
        String packageName = packageOf(sublink);
        return packageName.length() > 0 ? "https://galaxystore.samsung.com/detail/" + packageName : null;
    }

    private static String packageOf(String sublink) {
        if (!sublink.startsWith("details?id=")) {
            return "";
        }
        String packageName = sublink.substring("details?id=".length());
        int end = packageName.indexOf('&');
        return end >= 0 ? packageName.substring(0, end) : packageName;
    }

    /** Opens the store address, or the web address when no app takes the store one. */
    public static void openStoreLink(Context context, String storeUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            try {
                openInBrowser(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Throws ActivityNotFoundException when no app views the URL. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** sms: is viewed, smsto: is sent to, as the messaging apps take them. */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's own screen that an internal link names by its host, for example
     * andromo://Audio436494. Returns false when the app has no such screen.
     */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        try {
            Class<?> screenClass = Class.forName(activity.getPackageName() + "." + screen);
            if (!Activity.class.isAssignableFrom(screenClass)) {
                return false;
            }
            activity.startActivity(new Intent(activity, screenClass));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }
}
