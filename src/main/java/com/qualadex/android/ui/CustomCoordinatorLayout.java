package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.qualadex.android.R;
import com.qualadex.android.model.AnnotationAsset;

/**
 * The screen's coordinator layout; it can lay an annotation over the screen, which a tap closes.
 */
public class CustomCoordinatorLayout extends CoordinatorLayout {

    public CustomCoordinatorLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the annotated passage over the screen, replacing any annotation already shown. */
    public void showAnnotationOverlay(@NonNull AnnotationAsset annotationAsset, @Nullable String annotatedText) {
        // Only a view with the id annotation_overlay is removed, so the overlay layout's root
        // needs that id for the replacing to work.
        View old = findViewById(R.id.annotation_overlay);
        if (old != null) {
            removeView(old);
        }
        // Not attached here, so the inflated attributes become layout params of this layout;
        // addView below attaches it.
        View overlay = LayoutInflater.from(getContext()).inflate(R.layout.view_annotation_overlay, this, false);
        // The asset travels on the overlay's tag.
        overlay.setTag(annotationAsset);
        ((TextView) overlay.findViewById(R.id.annotation_text)).setText(annotatedText);
        overlay.setOnClickListener(v -> removeView(overlay));
        addView(overlay);
    }
}
