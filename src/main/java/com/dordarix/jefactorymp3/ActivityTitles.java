package com.dordarix.jefactorymp3;

import android.content.Context;

/**
 * Titles of the app's activities, in the order of the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * An index outside the array gives the app's label.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
