/*
 * Stand-in for the Android support library's GridLayoutManager, which no registry serves at the
 * version used: only the members this project calls. Its span count is the number of columns in
 * which its RecyclerView shows the items.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // Accepts spans below 1; the library throws.
        this.spanCount = spanCount;
        if (recyclerView != null && recyclerView.getLayoutManager() == this) {
            recyclerView.setColumnCount(spanCount);
        }
    }
}
