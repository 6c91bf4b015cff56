/*
 * Stand-in for the Android support library's GridLayoutManager (not served by any registry here):
 * only the span count, which the constructor sets through setSpanCount as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unchecked here; the real one throws below 1.
        this.spanCount = spanCount;
    }
}
