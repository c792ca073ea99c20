package com.qualadex.android.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a list's leading item to its start edge (instead of its centre): the first visible item
 * when most of it shows, else the next; at the end of the list it leaves the list where it is.
 */
public class StartSnapHelper extends LinearSnapHelper {

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        // Only the axis that scrolls gets a distance: from the item's start to the list's start
        // after padding.
        out[layoutManager.canScrollHorizontally() ? 0 : 1] =
                helper(layoutManager).getDecoratedStart(targetView) - helper(layoutManager).getStartAfterPadding();
        return out;
    }

    @Nullable
    @Override
    public View findSnapView(@NonNull RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int first = manager.findFirstVisibleItemPosition();
        // Returning null stops snapping when nothing is visible or the last item is fully shown,
        // so the end of the list is not pulled back.
        if (first == RecyclerView.NO_POSITION || manager.findLastCompletelyVisibleItemPosition() == manager.getItemCount() - 1) {
            return null;
        }
        View view = manager.findViewByPosition(first);
        OrientationHelper helper = helper(layoutManager);
        // The first item is kept while its end is at least half its size into the list. For an
        // item of 200 px, an end at 120 keeps it, while an end at 80 snaps to the next item.
        return helper.getDecoratedEnd(view) >= helper.getDecoratedMeasurement(view) / 2 ? view : manager.findViewByPosition(first + 1);
    }

    private static OrientationHelper helper(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(layoutManager)
                : OrientationHelper.createVerticalHelper(layoutManager);
    }
}
