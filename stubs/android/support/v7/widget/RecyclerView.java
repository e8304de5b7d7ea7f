/*
 * Stand-in for the Android support library's RecyclerView, which no registry serves at the version
 * used: only the members this project calls. It hands the layout to android.widget.GridLayout,
 * showing every item of its adapter in its layout manager's span count of columns, and tells the
 * layout manager when it is attached to and detached from a window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * Lays out items by removing all views and creating, binding and adding a holder for every adapter
 * item on each setLayoutManager, setAdapter or notifyDataSetChanged call, always with view type 0,
 * unlike the support library's RecyclerView, which recycles holders, creates only visible ones and
 * accepts a null layout manager.
 */
public class RecyclerView extends GridLayout {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;
    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null && isAttachedToWindow()) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
        layoutManager = layout;
        layout.recyclerView = this;
        if (isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
        fill();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        fill();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unchecked")
    void fill() {
        removeAllViews();
        if (layoutManager == null || adapter == null) {
            return;
        }
        setColumnCount(layoutManager.getSpanCount());
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    public static final class Recycler {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.fill();
            }
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        abstract int getSpanCount();

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
