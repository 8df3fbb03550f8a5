package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;

/**
 * The app's title for share texts. The app has one title, so every index gives its label.
 */
public final class AppTitle {

    private AppTitle() {
    }

    /**
     * The index is ignored; every value gives the application's label.
     */
    public static String getTitle(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getDefaultIndex(Context context) {
        // Always 0, the one title there is.
        return 0;
    }
}
