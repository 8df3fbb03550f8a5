package com.dramelix.SebastianYatraSinInternet;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Resets the adapter of the RecyclerView when detached from the window, so that no views are
 * kept for recycling.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true drops the current views instead of keeping them in the pool, so nothing
        // holds onto item views after detach.
        swapAdapter(null, true);
    }
}
