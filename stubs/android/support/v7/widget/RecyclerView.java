// Stand-in for the Android support library's RecyclerView: a ScrollView holding one vertical LinearLayout with a row per adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

    final LinearLayout container;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
        container = addContainer(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = addContainer(context);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        container = addContainer(context);
    }

    private LinearLayout addContainer(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        createRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // The flag is ignored; this just calls setAdapter, so every row is rebuilt.
        setAdapter(adapter);
    }

    /**
     * Empty here, while the library keeps this as a layout hint.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    @SuppressWarnings("unchecked")
    private void createRows() {
        container.removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        // Unlike the library, which creates only visible rows and recycles them, every item gets
        // its own row at once.
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ViewHolder holder = adapter.onCreateViewHolder(container, adapter.getItemViewType(i));
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            container.addView(holder.itemView);
        }
    }

    @SuppressWarnings("unchecked")
    void onDataSetChanged() {
        if (adapter.getItemCount() != holders.size()) {
            createRows();
            return;
        }
        for (int i = 0; i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Makes the attached RecyclerView rebind its rows. */
        public final void notifyDataSetChanged() {
            // Rebinds at once, where the library defers rebinding to the next layout pass.
            if (recyclerView != null) {
                recyclerView.onDataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position this holder was last bound to, -1 before binding. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
