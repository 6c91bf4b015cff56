/*
 * Chooses a RecyclerView grid's column count from the view's width. In landscape it picks the
 * count whose column width comes closest to a screen-based reference width; in portrait it keeps
 * the requested count. When the view has no width yet, a one-shot global layout listener repeats
 * the computation after layout. The attached view is held through a weak reference that is cleared
 * on detach.
 */
package com.qualevan.liriklaguostikatancinta.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount and serves as the requested count for the next
     * computation.
     */
    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerRef =
        new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(
        Context context, int initSpanCount) {
        super(context, initSpanCount);
    }

    /**
     * Example in landscape: a screen width of 1920 with a requested count of 3 gives a reference
     * width of 640. In a 1600-wide view, counts 1, 2 and 3 give differences of 960, 160 and 107,
     * and 4 gives 240. Because 240 exceeds the previous 107 the loop stops, and 3 is returned.
     */
    protected final int computeSpanCount(int initSpanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if(recyclerView == null) {
            return initSpanCount;
        } else if(recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(
                new ColumnGridLayoutManager.SpanCountLayoutListener(recyclerView));
            return initSpanCount;
        } else {
            Context context = recyclerView.getContext();
            // The loop tries counts from 1 up to initSpanCount + 8.
            int maxSpanCount = initSpanCount + 9;
            if(ScreenUtils.isLandscape(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int screenWidth = ScreenUtils.getScreenWidth(context);
                int widthStandard = screenWidth / initSpanCount;
                int lowestDiff = Integer.MAX_VALUE;
                int lowestDiffSpanCount = initSpanCount;
                int prevDiff = Integer.MAX_VALUE;
                int spanCount = 1;
                // pick the span count whose column width is closest to the reference width
                while(spanCount < maxSpanCount) {
                    int itemWidth = recyclerViewWidth / spanCount;
                    int currDiff = Math.abs(itemWidth - widthStandard);
                    if(currDiff < lowestDiff) {
                        lowestDiff = currDiff;
                        lowestDiffSpanCount = spanCount;
                    } else if(currDiff > prevDiff) {
                        break;
                    }
                    prevDiff = currDiff;
                    ++spanCount;
                }
                return lowestDiffSpanCount;
            } else {
                return initSpanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        this.setSpanCount(this.computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    protected final class SpanCountLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removing the listener first makes it run once per registration. Below Jelly Bean
            // only removeGlobalOnLayoutListener exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView
                .getLayoutManager()).setSpanCount(ColumnGridLayoutManager
                    .this.computeSpanCount(ColumnGridLayoutManager
                        .this.columnCount));
        }
    }

}
