/*
 * Shows a dashboard card that lets the user continue a category. ResumeViewModel, given the
 * navigation item in onCreate, is reloaded on every onResume, and its LiveData drives renderData.
 * renderData hides the card when there is no category. Otherwise it fills the name, a progress
 * meter styled by destination, a lock icon and an optional image from the widget config, and
 * installs a click listener. The click opens the category, or the upgrade screen when locked, and
 * logs an analytics event either way. View references are looked up in onViewCreated, before the
 * observer can first fire.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.qualadex.android.AssetFactory;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.QuizUtils;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.appwidget.AppWidgetResumeHelper;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DashboardWidgetAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.WidgetResumeConfig;
import com.qualadex.android.ui.ProgressMeter;
import com.qualadex.android.viewmodel.ResumeViewModel;

import java.util.HashMap;

public class WidgetResumeFragment extends WidgetBaseFragment {

    /**
     * Obtained through ViewModelProvider scoped to this fragment, so it survives configuration
     * changes.
     */
    private ResumeViewModel mResumeViewModel;
    private View mCardView;
    private ImageView mGraphicView;
    private TextView mCategoryNameView;
    private ProgressMeter mProgressMeterView;
    private TextView mProgressTextView;
    private View mLockView;

    public static @NonNull
    WidgetResumeFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                     @NonNull DashboardWidgetAsset dashboardWidgetAsset) {
        Debug.v("dashboardWidgetAsset: %s", dashboardWidgetAsset);

        WidgetResumeFragment result = new WidgetResumeFragment();
        WidgetBaseFragment.setArguments(result, navigationItemAsset, dashboardWidgetAsset);
        return result;
    }

    /**
     * Called for each LiveData emission; every call overwrites the texts, the meter and the click
     * listener, so the card always reflects the latest data.
     */
    private void renderData(@NonNull AppWidgetResumeHelper.ResumeData resumeData) {
        Debug.v("resumeData: %s", resumeData);

        CategoryAsset categoryAsset = resumeData.categoryAsset;
        // A missing category hides the whole widget via the else branch below.
        if (categoryAsset != null) {
            mainView.setVisibility(View.VISIBLE);

            final String navigationDestination = resumeData.categoryAsset.getNavigationDestination();
            Debug.v("navigationDestination: %s", navigationDestination);

            mCategoryNameView.setText(resumeData.title);

            // Quiz and scenario categories use a single-colour meter of answered out of total;
            // flashcards use three colours for the red, yellow and green counts. Any other
            // destination leaves the meter as it was.
            if ("quiz_categories".equals(navigationDestination) ||
                    "scenario_categories".equals(navigationDestination)) {
                mProgressMeterView.setColors(activityContext,
                        R.color.accent_one);

                mProgressMeterView.updateProgressBar(false,
                        resumeData.total,
                        resumeData.totalAnswered);

            } else if ("flashcard_categories".equals(navigationDestination)) {
                mProgressMeterView.setColors(activityContext,
                        R.color.accent_two,
                        R.color.accent_three,
                        R.color.accent_four
                );

                mProgressMeterView.updateProgressBar(false,
                        resumeData.total,
                        resumeData.red,
                        resumeData.yellow,
                        resumeData.green
                );
            }

            // The text always shows answered out of total, whatever the meter style.
            mProgressTextView.setText(getString(R.string.progress_number_x_x, resumeData.totalAnswered, resumeData.total));

            mLockView.setVisibility(resumeData.locked ? View.VISIBLE : View.GONE);

            // The config is optional. A parse failure is logged and only skips the image, leaving
            // the rest of the card rendered.
            WidgetResumeConfig widgetResumeConfig = null;
            try {
                widgetResumeConfig = AssetFactory.createAssetFromResponse(WidgetResumeConfig.class, dashboardWidgetAsset.getConfig());
            } catch (Exception e) {
                Debug.w(e);
            }
            if (widgetResumeConfig != null) {
                AttachmentAsset attachmentAsset = AssetHelper.loadAttachment(activityContext, widgetResumeConfig.resume_card_attachment_id);
                if (attachmentAsset != null) {
                    // An empty URL leaves whatever the graphic view already shows; otherwise Glide
                    // shows the rocket placeholder while the preview loads.
                    String previewImageUrl = Utils.getImagePreviewUrl(activityContext, attachmentAsset, 1);
                    if (!TextUtils.isEmpty(previewImageUrl)) {
                        Glide.with(activityContext)
                                .load(previewImageUrl)
                                .placeholder(R.drawable.ic_rocket)
                                .into(mGraphicView);
                    }
                }
            }

            // setOnClickListener replaces any earlier listener, so repeated renders do not stack
            // handlers. The lambda captures this emission's resumeData and destination.
            mCardView.setOnClickListener(v -> {
                Debug.v();

                // An unlocked category builds a fresh navigation item carrying the category name,
                // the destination and the dashboard name extras copied from this widget's own
                // item.
                if (!resumeData.locked) {
                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setName(resumeData.categoryAsset.getName());
                    navigationItemAsset.setNavigationDestination(navigationDestination);

                    Utils.copyDashboardNameBundleExtra(getNavigationItemAsset(), navigationItemAsset);

                    if ("quiz_categories".equals(navigationDestination) ||
                            "scenario_categories".equals(navigationDestination)) {

                        // Quizzes are keyed by the category id, while flashcards below use the
                        // category type id, so the two branches are not interchangeable.
                        navigationItemAsset.setResourceId(resumeData.categoryAsset.getId());
                        QuizUtils.checkForQuizStart(activityContext, navigationItemAsset, resumeData.categoryAsset.getId());
                    } else if ("flashcard_categories".equals(navigationDestination)) {

                        navigationItemAsset.setResourceId(resumeData.categoryAsset.getCategoryTypeId());
                        // The cast assumes the context is an Activity, which this flashcard
                        // launcher requires.
                        AppWidgetResumeHelper.startFlashcardCategories((Activity) activityContext,
                                navigationItemAsset,
                                resumeData.categoryAsset,
                                resumeData.flashcardAssets);
                    }
                } else {
                    // When locked, the upgrade screen gets extras only for plain practice-question
                    // destinations, including the item count and category name; other destinations
                    // pass an empty bundle.
                    Bundle extras = new Bundle();
                    if (NavigationDestination.isPlainPracticeQuestion(navigationDestination)) {
                        extras.putInt("key_extra_preferred_po_config_res", R.string.preferred_po_via_question_category);
                        extras.putInt("key_extra_preferred_po_config_category_item_count", resumeData.total);
                        extras.putString("key_extra_preferred_po_config_category_name", resumeData.categoryAsset.getName());
                    }
                    FragmentFactory.showUpgradeScreen(activityContext, resumeData.categoryAsset, null, null, extras);
                }

                // Tracked after the branch, so every tap logs the widget id, type and title
                // whether or not it was locked.
                HashMap<String, String> properties = new HashMap<>();
                properties.put(activityContext.getString(R.string.property_widget_id), String.valueOf(dashboardWidgetAsset.getId()));
                properties.put(activityContext.getString(R.string.property_widget_type), dashboardWidgetAsset.getWidgetType());
                properties.put(activityContext.getString(R.string.property_widget_title), dashboardWidgetAsset.getName());
                Analytics.trackEvent(activityContext.getString(R.string.event_viewed_widget), properties);
            });
        } else {
            // Also hides the widget again if a later emission loses its category.
            mainView.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------------------------------------------------------ //
    // Fragment Overrides
    // ------------------------------------------------------------------------------------------ //

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Debug.v();

        mResumeViewModel = new ViewModelProvider(this).get(ResumeViewModel.class);
        // The navigation item must be set before loadData runs in onResume, which follows
        // onCreate.
        mResumeViewModel.setNavigationItemAsset(navigationItemAsset);
        mResumeViewModel.getData().observe(this, this::renderData);
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_widget_resume, container, false);
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so progress reflects any study done since the last render.
        mResumeViewModel.loadData(activityContext);
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        // Starts hidden; renderData shows it only once a category is present.
        view.setVisibility(View.GONE);

        // These lookups must finish before renderData runs. They do, because the observer
        // registered in onCreate only delivers once the fragment has started, which comes after
        // onViewCreated.
        mCardView = view.findViewById(R.id.card_view);
        mGraphicView = view.findViewById(R.id.graphic);
        mCategoryNameView = view.findViewById(R.id.category_name);
        mProgressMeterView = view.findViewById(R.id.progress_meter);
        mProgressTextView = view.findViewById(R.id.progress_text);
        mLockView = view.findViewById(R.id.lock_icon);

        setupView();
    }
}
