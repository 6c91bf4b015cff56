/*
 * Checks app pieces joined outside the player screen, driven on a plain Robolectric activity.
 * Googleplay_1605656140_740a479974.runIntent builds a store link from the device manufacturer,
 * then falls back from the market link to the web page to a toast, depending on which activities
 * resolve. ColumnGridLayoutManager keeps its column count until a layout pass gives it a width,
 * and only in landscape does that count change. The Glide test reads the decode format the
 * manifest module sets, and the FileProvider test reads back a file through the content resolver.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The store link, the grid's columns, Glide's setup and the file provider, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndGridTest {
    private static final String PKG = "com.qualevan.liriklaguostikatancinta.donate";
    /**
     * A bare Activity is enough because runIntent needs only a context to start activities and
     * show toasts.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Googleplay_1605656140_740a479974 store = new Googleplay_1605656140_740a479974();

    @Test
    public void googlePlayOpensMarketLinkElseSiteElseToast() {
        // With activity checking on, starting an intent that no activity resolves throws, so with
        // no viewer registered nothing starts and the toast appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        store.runIntent(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link),
            ShadowToast.getTextOfLatestToast());
        String site = "http://play.google.com/store/apps/details?id=" + PKG;
        // Only the web URI has a viewer here, so the market link fails and the web page opens.
        assertEquals(site, openWithViewerOf(site));
        // Once the market URI also resolves, the market link is preferred over the web page.
        assertEquals("market://details?id=" + PKG, openWithViewerOf("market://details?id=" + PKG));
    }

    @Test
    public void otherStoresGetTheirOwnLinks() {
        // The manufacturer alone selects the store, so the link changes with no other setup.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        store.runIntent(activity);
        assertEquals("amzn://apps/android?p=" + PKG, startedUri());
        Resources res = activity.getResources();
        Resources unmappable = new Resources(res.getAssets(), res.getDisplayMetrics(),
                res.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Replaces only the sublink string, leaving every other resource unchanged.
                return id == R.string.Googleplay_1605656140_740a479974_sublink
                    ? "dev?id=1" : super.getString(id);
            }
        };
        store.runIntent(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                // Returning this means any call to getApplicationContext still reaches the
                // overridden resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return unmappable;
            }
        });
        // With the sublink "dev?id=1" on the Amazon path nothing starts, and the same toast as in
        // the failed Google Play case is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link),
            ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        store.runIntent(activity);
        // HUAWEI gets the appmarket scheme with the same package id.
        assertEquals("appmarket://details?id=" + PKG, startedUri());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void landscapeGridPicksClosestColumnsAfterLayout() {
        // A 1920 by 1080 dp landscape screen; after layout the manager settles on 3 columns
        // instead of the 4 it started with.
        assertEquals(3, showGrid());
    }

    @Test
    public void portraitGridKeepsItsColumns() {
        // Under the default portrait configuration the layout pass keeps the 4 columns it was
        // given.
        assertEquals(4, showGrid());
    }

    @Test
    public void glideAppliesTheManifestModule() {
        // Read by reflection from Glide's private field; PREFER_ARGB_8888 appears only if the
        // manifest module was applied.
        Object format = ReflectionHelpers.getField(Glide.get(activity), "decodeFormat");
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format);
    }

    @Test
    public void fileProviderServesAnAppFile() throws Exception {
        File file = new File(activity.getFilesDir(), "songs/a.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "hello".getBytes(UTF_8));
        // The authority is the package name plus ".fileprovider"; the file must lie under a path
        // the provider maps, here files/songs.
        Uri uri = FileProvider.getUriForFile(activity, PKG + ".fileprovider", file);
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri);
                Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertEquals("hello", new String(in.readAllBytes(), UTF_8));
            cursor.moveToFirst();
            assertEquals("a.txt",
                cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Five bytes, the length of "hello"; the display name is the bare file name.
            assertEquals(5, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // The MIME type comes from the ".txt" extension.
        assertEquals("text/plain", resolver.getType(uri));
    }

    /** Lets an activity view the URI, opens the store page and gives the URI it opened. */
    private String openWithViewerOf(String uri) {
        // The package and class names are placeholders; a ResolveInfo only has to exist for the
        // intent to count as resolvable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
        store.runIntent(activity);
        return startedUri();
    }

    private String startedUri() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /**
     * Shows a 1440 px wide grid of 4 columns, checks it keeps 4 until the layout pass (width 0
     * waits) and gives its count after that pass.
     */
    private int showGrid() {
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 4);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(grid);
        FrameLayout frame = new FrameLayout(activity);
        // The RecyclerView is 1440 px wide, but it has no width until the looper runs the layout
        // pass.
        frame.addView(view, new FrameLayout.LayoutParams(1440, 100));
        activity.setContentView(frame);
        // Before layout the width is still 0, so the manager keeps the count it was built with.
        assertEquals(4, grid.columnCount);
        // Idling the main looper runs the pending layout, which is where the manager may change
        // its count.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.columnCount;
    }
}
