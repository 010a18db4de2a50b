// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout empty.
package com.privinor.ostthorragnarok;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
