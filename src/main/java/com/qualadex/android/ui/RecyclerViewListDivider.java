/*
 * Draws a divider drawable along the bottom edge of each visible RecyclerView child, over the item
 * content, and optionally one along the top of the first child. The drawable's state is set per
 * child to selected or unselected, so a state-list drawable can look different next to selected
 * rows. Subclasses can override isIgnoreViewId to skip children by view ID.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.android.R;

public class RecyclerViewListDivider extends RecyclerView.ItemDecoration {

    private final int[] STATE_SELECTED = new int[] { android.R.attr.state_selected };
    private final int[] STATE_UNSELECTED = new int[] {};
    private final Drawable mDivider;
    private boolean bFirstChildHasTopDivider;

    public RecyclerViewListDivider(@NonNull Context context) {
        mDivider = ContextCompat.getDrawable(context, R.drawable.list_divider);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final View nextChild;
            if (i != (childCount - 1)) {

                nextChild = parent.getChildAt(i + 1);
            } else {
                nextChild = null;
            }
            // The divider below a row takes the selected state when either that child or the next
            // one is selected. The last visible child has no neighbour, so only its own selection
            // counts.
            mDivider.setState((!child.isSelected() && (nextChild == null || !nextChild.isSelected()) ? STATE_UNSELECTED : STATE_SELECTED));
            if(!isIgnoreViewId(child.getId())) {
                final int bottom = child.getBottom();
                // The divider sits inside the child's bottom edge and extends upward by its
                // intrinsic height: with a height of 2 and a child bottom of 300 it covers 298 to
                // 300.
                final int top = bottom - mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);

                // Index 0 is the first visible child, not necessarily the first adapter item. The
                // top divider depends only on that child: when it is unselected, the state is
                // reset, which undoes a selected state taken from the next row.
                if (0 == i && bFirstChildHasTopDivider) {
                    final int topDividerTop = child.getTop();
                    final int topDividerBottom = topDividerTop + mDivider.getIntrinsicHeight();
                    if (!child.isSelected()) {
                        mDivider.setState(STATE_UNSELECTED);
                    }
                    mDivider.setBounds(left, topDividerTop, right, topDividerBottom);
                    mDivider.draw(c);
                }
            }
        }
    }

    public void setDividerTint(ColorStateList tint) {
        mDivider.setTintList(tint);
    }

    public void setFirstChildHasTopDivider(boolean bFirstChildHasTopDivider) {
        this.bFirstChildHasTopDivider = bFirstChildHasTopDivider;
    }

    /**
     * Always false here, so every child gets a divider unless a subclass overrides this.
     */
    public boolean isIgnoreViewId(int id) {
        return false;
    }

}
