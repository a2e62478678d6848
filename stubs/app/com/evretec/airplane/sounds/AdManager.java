package com.evretec.airplane.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so no banner is loaded and the
 * banner layout stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout bannerLayout) {
    }

    static void refresh() {
    }
}
