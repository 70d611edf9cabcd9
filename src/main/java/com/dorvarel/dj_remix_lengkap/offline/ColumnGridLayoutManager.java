/*
 * Fits the number of grid columns to the RecyclerView's measured width, choosing the count whose
 * column width lies nearest a reference width derived from the base count. Callers set the base
 * through setSpanCount, while fitted counts go straight to the superclass, so the base is kept.
 * Fitting runs on attach and, if the view has no width yet, again after its next layout.
 */
package com.dorvarel.dj_remix_lengkap.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The base count that callers set; the fitted count goes to the grid alone, so each fit
     * starts from this base.
     */
    protected int columnCount;
    /**
     * Held weakly and cleared on detach, so the manager never keeps a detached view alive, and
     * fitting then falls back to the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries from the base count up to base + 8 columns and stops once the difference starts
     * growing. For example, width 1080, reference 720 and base 2 give a desired width of 360. The
     * differences are 180, 0, then 90, so 3 is returned.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        int resultSpanCount = baseSpanCount;
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return resultSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: the base count is used for now, and a one-shot listener redoes the
            // fit after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridSpanUpdater(recyclerView));
            return resultSpanCount;
        }
        Context context = recyclerView.getContext();
        if (!DisplayUtils.shouldAdjustColumns(context)) {
            return resultSpanCount;
        } else {
            // Pick the column count whose width comes closest to the reference column width
            int displayWidth = recyclerView.getWidth();
            int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / resultSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            int minimumDiff = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                int diff = Math.abs((displayWidth / (baseSpanCount + i)) - desiredColumnWidth);
                if (diff < minimumDiff) {
                    resultSpanCount = baseSpanCount + i;
                    minimumDiff = diff;
                } else if (diff > previousDiff) {
                    return resultSpanCount;
                }
                previousDiff = diff;
            }
            return resultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.columnCount = spanCount;
    }

    protected final class GridSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first, so the fit runs once per registration; before Jelly Bean only the
                // older method name exists.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Goes to the superclass so columnCount keeps the base count.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }
}
