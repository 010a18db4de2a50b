package com.privinor.ostthorragnarok;

import android.content.Context;

/**
 * The titles of the app's activities, in the order of the activity_000_classes array.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * @param index The activity's position in activity_000_classes.
     * @return Its title, or "" for an index out of range.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0) && (index < titles.length) ? titles[index] : "";
    }
}
