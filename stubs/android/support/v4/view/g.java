// Stand-in: the support library's menu item helper under the short name that a shrunk build gave it. No served
// package has this name; it hands on to MenuItemCompat to show or drop a progress spinner as the item's view.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Stops the item's progress spinner. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, null);
    }

    /** Starts the item's progress spinner. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.privinor.ostthorragnarok.R.layout.refresh_progress);
    }
}
