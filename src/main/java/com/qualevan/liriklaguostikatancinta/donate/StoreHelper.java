package com.qualevan.liriklaguostikatancinta.donate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for the store page: which store the device uses, its form of a sublink, and opening
 * a link with a fallback.
 */
public final class StoreHelper {
    private static final String DETAILS = "details?id=";

    private StoreHelper() {
    }

    /** True on an Amazon device, whose store takes Amazon's links. */
    public static boolean isAmazonStore() {
        // Matches the manufacturer name ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Amazon's {@code android?p=PKG} for a {@code details?id=PKG} sublink; "" for any other. */
    public static String getAmazonAppId(String sublink) {
        String id = packageOf(sublink);
        // For example, "details?id=com.x.y" gives "android?p=com.x.y"; a null sublink or any other
        // form gives "".
        return id.isEmpty() ? "" : "android?p=" + id;
    }

    /** True on a device whose maker has its own store. */
    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** That store's link for a {@code details?id=PKG} sublink; "" for any other. */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        return packageOf(sublink).isEmpty() ? "" : "appmarket://" + sublink;
    }

    /**
     * Views the market URI, else the site URL when no activity takes it; shows
     * unable_to_open_market_link when neither opens.
     */
    public static void openMarketLink(Context context, String marketUri, String siteUrl) {
        // The site URL is tried only when no activity takes the market URI.
        if (!view(context, marketUri) && !view(context, siteUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    /** The package of a {@code details?id=PKG} sublink, or "". */
    private static String packageOf(String sublink) {
        // Everything after the prefix is taken as the package.
        return sublink != null && sublink.startsWith(DETAILS)
            ? sublink.substring(DETAILS.length()) : "";
    }

    /** Starts ACTION_VIEW on the URI; false when no activity takes it. */
    private static boolean view(Context context, String uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
