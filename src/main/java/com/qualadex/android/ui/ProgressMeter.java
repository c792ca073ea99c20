package com.qualadex.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.qualadex.android.R;

/**
 * A horizontal bar split into coloured segments, each as long as its value's share of the total,
 * on a grey track for the rest.
 */
public class ProgressMeter extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty, so a draw before the first update shows only the grey track.
     */
    private int[] mColors = new int[0];
    private int[] mValues = new int[0];
    private int mTotal;

    public ProgressMeter(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** The segments' colours, in the order of the values. */
    public void setColors(@NonNull Context context, @ColorRes int... colors) {
        mColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            mColors[i] = ContextCompat.getColor(context, colors[i]);
        }
        invalidate();
    }

    /** Shows the values out of total (animate is accepted; the bar is drawn at once). */
    public void updateProgressBar(boolean animate, int total, int... values) {
        mTotal = total;
        mValues = values;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        float width = getWidth();
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.mastery_grey_50));
        canvas.drawRect(0, 0, width, getHeight(), mPaint);
        float left = 0;
        // A total of zero or less draws only the track and avoids dividing by zero.
        for (int i = 0; i < mValues.length && mTotal > 0; i++) {
            // A segment's width is its share of the bar. With total 10, a value of 3 on 200 px
            // gives 60 px. It is clamped so that values past the total stop at the right edge.
            float right = Math.min(width, left + width * mValues[i] / mTotal);
            // When there are more values than colours, the last colour is reused. With no colours,
            // segments are drawn with 0.
            mPaint.setColor(mColors.length > 0 ? mColors[Math.min(i, mColors.length - 1)] : 0);
            canvas.drawRect(left, 0, right, getHeight(), mPaint);
            left = right;
        }
    }
}
