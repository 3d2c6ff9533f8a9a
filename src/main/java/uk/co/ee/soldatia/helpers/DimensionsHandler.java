/*
 * Each call reads the display metrics of the given context's resources afresh, so results follow
 * the current configuration.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels and in dp, and dp to pixels.
 */
public class DimensionsHandler {

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates: 1080 px at density 3.0 gives 360 dp, and at 2.625 gives 411.4,
        // returned as 411.
        return (int) (metrics.widthPixels / metrics.density);
    }

    public static int getScreenHeightDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.heightPixels / metrics.density);
    }

    public static int convertDipToPixels(Context context, float dip) {
        // Adding 0.5 before the cast rounds positive values to nearest: 10 dp at 2.625 is 26.25,
        // giving 26; 3 dp at 1.5 is 4.5, giving 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
