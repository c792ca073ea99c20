package com.qualadex.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.R;

/**
 * The holder of the asset tray at the bottom of a question: closed at its least height (the
 * handle and the tabs), open at half the screen; tapping the handle (R.id.asset_tray_handle) opens
 * or closes it and dragging it sets the height.
 */
public class AssetTrayResizableHolderLayout extends LinearLayout {

    /** Told when the user resizes, closes or opens the tray. */
    public interface ResizeNotification {
        void onResize(int startSize);

        void onClose();

        void onOpen();
    }

    private final int mMinHeight;
    private boolean mOpen;
    @Nullable
    private ResizeNotification mResizeNotification;
    private float mDownY;
    private int mDownHeight;
    private boolean mDragged;

    public AssetTrayResizableHolderLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mMinHeight = getResources().getDimensionPixelSize(R.dimen.asset_tray_height_min);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View handle = findViewById(R.id.asset_tray_handle);
        // A tap reaches this click listener because the touch listener returns false for down and
        // for taps.
        handle.setOnClickListener(v -> setOpen(!mOpen));
        handle.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Uses screen coordinates because the handle itself moves as the height
                    // changes.
                    mDownY = event.getRawY();
                    mDownHeight = getHeight();
                    mDragged = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging up grows the tray. If the finger goes down at y 1000 and is now at
                    // 900, the height is the start height plus 100, never below mMinHeight.
                    int height = Math.max(mMinHeight, mDownHeight + (int) (mDownY - event.getRawY()));
                    // A drag is a change of more than 8 px; anything smaller counts as a tap.
                    mDragged |= Math.abs(height - mDownHeight) > 8;
                    setHeight(height);
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDragged && mResizeNotification != null) {
                        mOpen = getHeight() > mMinHeight;
                        mResizeNotification.onResize(getHeight());
                        // Consuming the up event keeps the click listener from toggling the tray
                        // after a drag.
                        return true;
                    }
                    break;
            }
            return false;
        });
    }

    public void setOnResizeNotification(@Nullable ResizeNotification resizeNotification) {
        mResizeNotification = resizeNotification;
    }

    /** Back to the height of its state (after a change of orientation). */
    public void resetHeight() {
        // Needs layout params, so the view must already be in a parent.
        setHeight(mOpen ? getOpenHeight() : mMinHeight);
    }

    /** A tab was selected: a closed tray opens; with toggle, an open one closes. */
    public void tabSelected(boolean toggle) {
        if (!mOpen || toggle) {
            setOpen(!mOpen);
        }
    }

    /** Opens the tray extraHeight above its least height. */
    public void popOpenAssetTray(int extraHeight) {
        mOpen = true;
        setHeight(mMinHeight + extraHeight);
        if (mResizeNotification != null) {
            mResizeNotification.onOpen();
        }
    }

    private int getOpenHeight() {
        View parent = (View) getParent();
        // Half of the parent, but never below the least height. A parent 1200 px high gives 600; a
        // parent not yet laid out (height 0) gives mMinHeight.
        return Math.max(mMinHeight, parent != null ? parent.getHeight() / 2 : mMinHeight);
    }

    private void setOpen(boolean open) {
        mOpen = open;
        resetHeight();
        if (mResizeNotification != null) {
            if (open) {
                mResizeNotification.onOpen();
            } else {
                mResizeNotification.onClose();
            }
        }
    }

    private void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = height;
        setLayoutParams(params);
    }
}
