package com.dramelix.SebastianYatraSinInternet;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, shows the action bar with Up when a parent
 * screen can be reached, and hands the theme's primary color to the screen.
 */
public abstract class AndromoActivity extends Activity {

    private boolean upEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.show();
            // upEnabled stays false when the toolbar is off or there is no action bar, so the home
            // item then falls through to super.
            upEnabled = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(upEnabled);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 when the theme has no primary color.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen instead of starting a parent, so whatever screen is below it in
        // the task shows again.
        if (item.getItemId() == android.R.id.home && upEnabled) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a subclass's menu; the inflater and flag are not needed here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the window title and, when there is a bar, the bar's title as well.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one may go Up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public void onDelayedAdLoad() {
    }

    /** Called once the bar is set up with the bar color (-1 for none) and the accent color. */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public static class ParentNavigation {

        /**
         * True when a parent class other than the activity itself is an activity of this app.
         * The style is not used.
         */
        public boolean isReachable(Activity activity, String style) {
            // Throws ClassCastException for an activity that does not extend AndromoActivity.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // The screen's own class is skipped, so a screen never counts as its own parent.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // The component uses this app's package; the first name declared there ends
                    // the search.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            // Also false for an empty array.
            return false;
        }
    }
}
