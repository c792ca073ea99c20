package com.qualadex.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;

/**
 * The onboarding questionnaire: the content's navigation item with destination
 * {@value #DESTINATION_ONBOARDING_QUESTIONNAIRE}, which asks users who they are (their classification).
 */
public final class QuestionnaireHelper {

    static final String DESTINATION_ONBOARDING_QUESTIONNAIRE = "onboarding_questionnaire";

    private QuestionnaireHelper() {
    }

    /** The questionnaire the user still has to fill in (no classification yet); null for none. */
    @Nullable
    public static NavigationItemAsset getQuestionnaireNavigationItem(@NonNull Context context, @NonNull UserAsset user) {
        // A classification id above 0 means the questionnaire is done.
        if (user.getClassificationId() > 0) {
            return null;
        }
        ArrayList<NavigationItemAsset> items = AssetHelper.loadNavigationItems(context, DESTINATION_ONBOARDING_QUESTIONNAIRE);
        // When several items have the destination, only the first is used.
        return items.isEmpty() ? null : items.get(0);
    }
}
