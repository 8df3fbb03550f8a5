// Stand-in for the Android support library's menu item helper g: expands and collapses action views on the framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
