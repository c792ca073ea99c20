/*
 * Styles and dispatches a link span. The colour resource is resolved once, at construction.
 * updateDrawState paints the text in that colour with no underline, and a tap is passed straight
 * to the listener.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * A link in a text: drawn in the colour, without an underline; a tap goes to the listener.
 */
public class CustomClickableSpan extends ClickableSpan {

    private final int color;
    @NonNull
    private final View.OnClickListener listener;

    public CustomClickableSpan(@NonNull Context context, @ColorRes int colorRes, @NonNull View.OnClickListener listener) {
        // Resolved here rather than on each draw, so the span keeps the colour from the context it
        // was built with.
        this.color = ContextCompat.getColor(context, colorRes);
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        textPaint.setColor(color);
        textPaint.setUnderlineText(false);
    }
}
