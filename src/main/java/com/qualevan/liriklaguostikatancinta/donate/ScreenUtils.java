package com.qualevan.liriklaguostikatancinta.donate;

import android.content.Context;
import android.content.res.Configuration;

/** Screen orientation and width, for layouts that adapt to them. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** True when the context's configuration is landscape. */
    public static boolean isLandscape(Context context) {
        // The configuration is read on each call, so the result follows rotation.
        return context.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen width in pixels, from the display metrics. */
    public static int getScreenWidth(Context context) {
        // Pixels, not dp, and it follows the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
