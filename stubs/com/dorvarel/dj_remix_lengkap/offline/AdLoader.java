/*
 * Clears and hides a non-null ad container; null is ignored.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the real one fills the screen's ad container with a content ad.
 * This one shows no ad and leaves the container empty and hidden, so the screens run without an
 * ad network.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * The real service drops its loaded ads here so the next load fetches fresh ones.
     */
    public static void reset() {
    }
}
