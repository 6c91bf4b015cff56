package com.qualevan.liriklaguostikatancinta.donate;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start (README): launches the player screen in Robolectric, plays the host's part until
 * the screen settles, and prints what it shows. Not a test; run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Marks external storage as mounted, so StorageUtils.isStorageWritable reports true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host host = new Host(AudioCacheService.class);
        Audioplayer_1605656140_9cebe12631 screen = Robolectric.buildActivity(Audioplayer_1605656140_9cebe12631.class)
            .setup().get();
        // The list is read only after the screen has settled.
        host.settle();
        ListView list = screen.findViewById(R.id.track_list);
        StringBuilder shown = new StringBuilder("\n== " + screen.getTitle() + " ==\n");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh, with no recycled view.
            android.view.View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(android.R.id.text1);
            TextView description = row.findViewById(android.R.id.text2);
            // Rows are numbered from 1.
            shown.append(i + 1).append(". ").append(title.getText()).append(" - ").append(description.getText()).append('\n');
        }
        System.out.println(shown);
    }
}
