package com.dordarix.jefactorymp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ad and leaves the
 * layout given for the ad empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
