package com.privinor.ostthorragnarok;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base activity of the app's screens: lets the screen set its content view, then sets up the toolbar as the
 * action bar and tells the screen the toolbar's colours once its views are in place.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a parent screen can be reached with the Up button.
     */
    public static class ParentChecker {
        /**
         * A parent is reachable when the screen names a parent class other than itself.
         * @param navigationStyle the app's navigation style; Up is the same in each.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                String baseName = activity.getPackageName() + ".";
                for (String name : names) {
                    if (!activity.getClass().getName().equals(baseName + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colours are known.
     * @param swatchColor the toolbar's background colour, or -1 for none.
     * @param toolbarColor the colour for the controls, or -1 to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own views are in place by now.
        int swatchColor = -1;
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            swatchColor = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
        }
        onToolbarSwatchReady(swatchColor, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }
}
