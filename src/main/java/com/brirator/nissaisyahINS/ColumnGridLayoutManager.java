/*
 * Recomputes the grid's column count each time it is attached to a RecyclerView, starting from the
 * count passed to the constructor. computeSpanCount needs the view's measured width. When the
 * width is still 0, it installs a SpanCountLayoutListener that removes itself after the next
 * global layout and applies a fresh count. The view is held through a WeakReference that is
 * cleared on detach, and setSpanCount mirrors each new count into the spanCount field.
 */
package com.brirator.nissaisyahINS;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its column count to the width of the RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * While empty, computeSpanCount returns its argument unchanged and installs no listener.
     */
    protected WeakReference<RecyclerView> recyclerView;
    /**
     * Mirrors the count last passed to setSpanCount.
     */
    protected int spanCount;
    // The count asked for, from which each recompute starts
    private final int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.requestedSpanCount = spanCount;
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) return spanCount;
        if (recyclerView.getWidth() == 0) {
            // RecyclerView wasn't measured yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }
        final Context context = recyclerView.getContext();
        // Outside large screens the requested count is used as is.
        if (ScreenUtils.isLargeScreen(context)) {
            int displayWidthPixels = recyclerView.getWidth();
            // Try up to nine column counts and keep the one whose width is closest to the target
            int nMaxSpans = spanCount + 9;
            int nBestNumColumns = spanCount;
            int nBestWidthDiff = Integer.MAX_VALUE;
            int nLastWidthDiff = Integer.MAX_VALUE;
            int displayWidthDP = ScreenUtils.getDisplayWidthDp(context);
            // Target column width in dp: the width from ScreenUtils.getDisplayWidthDp split into
            // the requested number of columns.
            int nMaxColumnWidthDP = displayWidthDP / spanCount;
            for (int i = spanCount; i < nMaxSpans; i++) {
                int nTestColumnWidthPixels = displayWidthPixels / i;
                // Example: with a request of 2 and a display width of 400 dp, the target is 200
                // dp. A 1200 px view at density 2 gives 300 dp (diff 100) for 2 columns, 200 dp
                // (diff 0) for 3 and 150 dp (diff 50) for 4. That diff is worse than the previous
                // one, so the search stops and 3 columns are used.
                int nWidthDiff = Math.abs((int) (nTestColumnWidthPixels / context.getResources().getDisplayMetrics().density) - nMaxColumnWidthDP);

                // A tie with the best diff keeps the smaller column count, and only a diff larger
                // than the previous one ends the search early.
                if (nWidthDiff < nBestWidthDiff) {
                    nBestWidthDiff = nWidthDiff;
                    nBestNumColumns = i;
                } else if (nWidthDiff > nLastWidthDiff) {
                    // Width difference is bigger than it was last time:
                    // give up the search now
                    break;
                }
                nLastWidthDiff = nWidthDiff;
            }
            spanCount = nBestNumColumns;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        // Always recomputes from requestedSpanCount, not from the current count, so repeated
        // attaches don't compound.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int newSpanCount) {
        super.setSpanCount(newSpanCount);
        this.spanCount = newSpanCount;
    }

    /**
     * Holds a strong reference to the view until its first global layout after registration.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView view) {
            this.view = view;
        }

        /**
         * Applies the count to whatever GridLayoutManager the view has at that moment. The count
         * comes from this manager's stored view, so it falls back to the requested count if the
         * view was detached in the meantime.
         */
        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            // Remove our listener with the method available on this version of the SDK
            View v = this.view;
            // Removing the listener first means each registration fires only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)this.view.getLayoutManager()).setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
