// Stand-in for the ad service, which is not rebuilt here: no ad is ever loaded and the ad
// layout stays empty.
package com.GalleRo.KillshotEminemSong;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        loadBanner(activity, adLayout);
    }

    public static void refresh() {
    }
}
