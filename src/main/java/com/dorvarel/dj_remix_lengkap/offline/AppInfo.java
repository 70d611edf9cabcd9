/*
 * Reads the brand from the app label: the id is the label's string resource in the application
 * info, and the name is that resource resolved to text.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Context;

/**
 * The app's brand, as share texts name it: an id, the app label's string resource, and the name it
 * stands for.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getBrandId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getBrandName(Context context, int brandId) {
        return context.getString(brandId);
    }
}
