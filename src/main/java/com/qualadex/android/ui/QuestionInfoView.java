/*
 * Shows a small flashcard header with the card's position and, when the metadata has a positive p
 * value, a difficulty label. Tapping the info view opens a FlashcardInfoBottomSheetDialogFragment.
 * Every constructor inflates the same layout through initialize, which caches the child views.
 * setData must run after that to fill those views and wire the click, and setInfoVisibility
 * switches the info control together with this view's clickable and enabled state.
 */
package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.Debug;
import com.qualadex.android.ItemDeliveryHelper;
import com.qualadex.android.R;
import com.qualadex.android.dialog.FlashcardInfoBottomSheetDialogFragment;
import com.qualadex.android.model.FlashcardMetaDataAsset;
import com.qualadex.android.model.NavigationItemAsset;

public class QuestionInfoView extends FrameLayout {

    private TextView progress_value;
    private TextView difficulty_value;
    private Group difficulty;
    private View info;

    public QuestionInfoView(Context context) {
        super(context);
        initialize(context);
    }

    public QuestionInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public QuestionInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Inflates with attachToRoot false and then calls addView, so the inflated root becomes this
     * frame's only child. The difficulty group starts hidden until setData finds a usable p.
     */
    private void initialize(@NonNull Context context) {
        Debug.v();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.question_info_view, this, false);
        progress_value = view.findViewById(R.id.progress_value);
        difficulty_value = view.findViewById(R.id.difficulty_value);

        difficulty = view.findViewById(R.id.difficulty);
        difficulty.setVisibility(GONE);

        info = view.findViewById(R.id.question_info);

        addView(view);
    }

    public void setData(
            @NonNull NavigationItemAsset navigationItemAsset,
            @Nullable FlashcardMetaDataAsset flashcardMetaDataAsset,
            int position,
            int size) {

        Debug.v();

        Context context = getContext();
        // Progress is shown one-based: position 2 with size 10 passes 3 and 10 to the format
        // string.
        String progressValue = context.getString(R.string.flashcard_info_progress_x_x, position + 1, size);
        if (ItemDeliveryHelper.isItemDeliveryEnabled(context)) {
            boolean isStartWidgetItemDelivery = navigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_item_delivery");
            boolean isStartWidgetOnboardingQuestions = navigationItemAsset.getExtraBundle().getBoolean("extra_start_widget_onboarding_questions");
            Debug.v("isStartWidgetItemDelivery: %b, isStartWidgetOnboardingQuestions: %b", isStartWidgetItemDelivery, isStartWidgetOnboardingQuestions);
            // For items started from the widget's item delivery or onboarding questions, the
            // string that takes only the position replaces the position-of-size string. Both flags
            // are read from the navigation item's extra bundle.
            if (isStartWidgetItemDelivery || isStartWidgetOnboardingQuestions) {
                progressValue = context.getString(R.string.flashcard_info_progress_x, position + 1);
            }
        }

        progress_value.setText(progressValue);

        if (flashcardMetaDataAsset != null) {
            float p = flashcardMetaDataAsset.p;
            // A p of zero or less hides the difficulty group, the same as a null metadata asset.
            // The bands use strict comparisons from the top: 0.85 is easy, 0.8 itself falls to
            // medium, 0.7 to hard, and 0.5 or below to challenge.
            if (p > 0) {
                String difficultyValue;
                if (p > 0.8) {
                    difficultyValue = context.getString(R.string.easy);
                } else if (p > 0.7) {
                    difficultyValue = context.getString(R.string.medium);
                } else if (p > 0.5) {
                    difficultyValue = context.getString(R.string.hard);
                } else {
                    difficultyValue = context.getString(R.string.challenge);
                }
                difficulty.setVisibility(VISIBLE);
                difficulty_value.setText(difficultyValue);
            } else {
                difficulty.setVisibility(GONE);
            }
        } else {
            difficulty.setVisibility(GONE);
        }

        // The listener captures this call's arguments, so each setData replaces it and the dialog
        // gets the latest data. The cast needs the view's context to be a FragmentActivity,
        // otherwise the tap throws ClassCastException.
        info.setOnClickListener(v -> {
            Debug.v();

            FlashcardInfoBottomSheetDialogFragment dialogFragment = FlashcardInfoBottomSheetDialogFragment.newInstance(navigationItemAsset, flashcardMetaDataAsset, position, size);
            dialogFragment.show((FragmentActivity) context);
        });
    }

    /**
     * Only VISIBLE leaves this view clickable and enabled. INVISIBLE and GONE both disable it,
     * although INVISIBLE still keeps the info view's space in the layout.
     */
    public void setInfoVisibility(int visibility) {
        Debug.v();

        info.setVisibility(visibility);

        boolean infoVisible = visibility == VISIBLE;
        setClickable(infoVisible);
        setEnabled(infoVisible);
    }
}
