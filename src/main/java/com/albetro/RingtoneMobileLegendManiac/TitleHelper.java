package com.albetro.RingtoneMobileLegendManiac;

import android.content.Context;

/**
 * The app's title, named in share texts when no track is playing.
 */
public final class TitleHelper {
    private TitleHelper() {
    }

    /** The resource id of the application label, 0 if the label is not a resource. */
    public static int getTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of titleRes, or the application label when titleRes is not a resource id. */
    public static String getTitle(Context context, int titleRes) {
        if (titleRes > 0) {
            return context.getString(titleRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
