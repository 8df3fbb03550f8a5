// Stand-in for the Android support library's LinearLayoutManager: scrolling and visibility queries on the stand-in RecyclerView's rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls so that row position is at the top, once the rows are laid out. */
    public void scrollToPosition(final int position) {
        final RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        if (view.isLaidOut() && !view.isLayoutRequested()) {
            scrollTo(view, position);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(view, position);
                }
            });
        }
    }

    private static void scrollTo(RecyclerView view, int position) {
        if (position >= 0 && position < view.container.getChildCount()) {
            view.scrollTo(0, view.container.getTop() + view.container.getChildAt(position).getTop());
        }
    }

    /** The first row wholly inside the visible scroll window, -1 when none. */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null || !view.isLaidOut()) {
            return -1;
        }
        int windowTop = view.getScrollY() + view.getPaddingTop();
        int windowBottom = view.getScrollY() + view.getHeight() - view.getPaddingBottom();
        int offset = view.container.getTop();
        for (int i = 0; i < view.container.getChildCount(); i++) {
            View row = view.container.getChildAt(i);
            if (offset + row.getTop() >= windowTop && offset + row.getBottom() <= windowBottom) {
                return i;
            }
        }
        return -1;
    }
}
