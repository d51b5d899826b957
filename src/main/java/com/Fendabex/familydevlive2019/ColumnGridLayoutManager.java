/*
 * Adjusts a grid's column count on large screens so each column's width stays close to the width
 * the base count would give across the full screen width. Attaching stores the view weakly and
 * recomputes the count. If the view has no width yet, a one-time global layout listener retries
 * after layout. The base count stays in the spanCount field through the overridden setSpanCount,
 * while computed counts go straight to the superclass so the base is never overwritten.
 */
package com.Fendabex.familydevlive2019;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and emptied on detach so the manager does not keep a detached view alive; while
     * empty, computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int orientationSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) return orientationSpanCount;
        // A zero width means the view has not been laid out yet, so no fit is possible; the base
        // count is used until the listener recomputes.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new WidthLayoutListener(recyclerView));
            return orientationSpanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            int orientationSize = DisplayUtils.getScreenWidth(context);
            int candidateSpans = orientationSpanCount;
            int bestDifference = Integer.MAX_VALUE;
            int spans = orientationSpanCount;
            // Try up to 9 span counts, keeping the one whose column width is closest to the target
            for (int i=0; i<9; i++, candidateSpans++) {
                // Example: width 1200, screen width 800 and base 2 give a target of 400;
                // candidates 2, 3 and 4 give differences 200, 0 and 100, so the rise at 4 returns
                // 3.
                int difference = Math.abs((width / candidateSpans) - (orientationSize / orientationSpanCount));
                if (difference < bestDifference) {
                    spans = candidateSpans;
                    bestDifference = difference;
                } else if (difference > bestDifference) {
                    // Stops at the first worse difference; an equal difference keeps the earlier,
                    // smaller count.
                    return spans;
                }
            }
            return spans;
        } else {
            return orientationSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // Recomputes from the base count, which the superclass setSpanCount leaves unchanged.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the count once, after the view's first layout gives it a width.
     */
    protected final class WidthLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public WidthLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(16)
        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs only once; API levels below 16 offer
            // only the deprecated remove method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Sets this manager's count through the superclass, so the base count stays.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

}
