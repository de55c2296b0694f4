package com.dramelix.rebotaremix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in: there is no ad network. loadAd only hides the ad container, and refresh does
 * nothing.
 */
public class AdHelper {
    static void loadAd(Activity a, LinearLayout container) {
        if(container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
