// Stand-in for the ad network helper: no ad network, the banner area stays as it is.
package com.dramelix.SebastianYatraSinInternet;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
