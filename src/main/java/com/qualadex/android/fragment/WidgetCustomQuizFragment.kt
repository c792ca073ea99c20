/*
 * Renders a dashboard widget with two cards: one that opens the custom quiz builder or, when not
 * purchased, the upgrade screen, and one that opens the quiz list. newInstance stores a repository
 * in the arguments, and onCreate reads it back before the view model is first touched, since the
 * view model's extras are built from it. onResume asks the view model to load data, and each asset
 * it publishes drives updateViews. updateViews reads two flags from the asset's extra bundle to
 * pick the lock icon, the title text and the list card's visibility.
 */
package com.qualadex.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels

import com.google.android.material.card.MaterialCardView
import com.qualadex.android.CustomQuizBuilderHelper
import com.qualadex.android.Debug
import com.qualadex.android.FragmentFactory
import com.qualadex.android.R
import com.qualadex.android.model.DashboardWidgetAsset
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.viewmodel.WidgetCustomQuizViewModel

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class WidgetCustomQuizFragment : WidgetBaseFragment() {

    companion object {

        @JvmOverloads
        @JvmStatic
        fun newInstance(
            navigationItemAsset: NavigationItemAsset,
            dashboardWidgetAsset: DashboardWidgetAsset,
            repository: WidgetCustomQuizViewModel.RepositoryImpl = WidgetCustomQuizViewModel.RepositoryImpl()
        ) = WidgetCustomQuizFragment().apply {
            Debug.v("dashboard widget: %s; navigation group id: %s", dashboardWidgetAsset.name, dashboardWidgetAsset.navigationGroupId)
            WidgetBaseFragment.setArguments(this, navigationItemAsset, dashboardWidgetAsset)

            // The repository goes into the argument bundle under the key that onCreate reads, so a
            // fragment recreated by the system gets it back from its restored arguments.
            arguments?.putParcelable("args_widget_custom_quiz_repository", repository)
        }
    }

    // Repository passed in through the arguments
    private lateinit var repository: WidgetCustomQuizViewModel.RepositoryImpl

    // View Model
    private val widgetCustomQuizViewModel: WidgetCustomQuizViewModel by viewModels(
        extrasProducer = { WidgetCustomQuizViewModel.createExtras(repository) },
        factoryProducer = { WidgetCustomQuizViewModel.factory }
    )

    // Views
    private lateinit var createQuizCard: MaterialCardView
    private lateinit var createQuizTitleView: TextView
    private lateinit var viewQuizListCard: MaterialCardView

    /**
     * Update Views
     */
    private fun updateViews(navigationItemAsset: NavigationItemAsset?) {

        // Toggle setup visibility
        mainView.visibility = if (navigationItemAsset != null) View.VISIBLE else View.GONE

        // Navigation Asset
        navigationItemAsset?.apply {

            // Purchase status
            val isPurchased = extraBundle.getBoolean("extra_is_purchased")
            // Bundle.getBoolean returns false for a missing key, so an asset without these extras
            // shows as locked, uses the first-session title and hides the list card.
            val hasUserQuizzes = extraBundle.getBoolean("extra_has_user_quizzes")

            // Update views once purchase status is ready (use lock icon)
            createQuizCard.setOnClickListener {
                // isPurchased is captured when this update runs, and each later update installs a
                // fresh listener with the newer value.
                if (isPurchased) {
                    // Open custom quiz builder
                    CustomQuizBuilderHelper.startCustomQuizBuilder(
                        activityContext,
                        navigationItemAsset,
                        R.string.event_create_custom_quiz_from_home_screen
                    )
                } else {
                    // Open upgrade screen
                    FragmentFactory.showUpgradeScreen(
                        activityContext,
                        activityContext.getString(R.string.property_upgrade_screen_source_custom_quiz_widget),
                        null
                    )
                }
            }
            // A resource id of 0 leaves that slot empty, so only the start slot changes: the lock
            // appears when not purchased and is removed when purchased.
            createQuizTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(if (isPurchased) 0 else R.drawable.ic_lock_rounded, 0, 0, 0)

            createQuizTitleView.setText(
                if (hasUserQuizzes) {
                    // Has quizzes
                    R.string.customize_your_study_session
                } else {
                    // Does not have quizzes
                    R.string.customize_your_first_study_session
                }
            )

            // View quiz list
            viewQuizListCard.setOnClickListener {
                // Show fragment immediately
                FragmentFactory.setFragment(requireActivity(), navigationItemAsset)
            }
            // The list card is shown only when the user already has quizzes.
            viewQuizListCard.visibility = if (hasUserQuizzes) View.VISIBLE else View.GONE
        }
    }

    /**
     * Read arguments and observe data
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // Begin
        super.onCreate(savedInstanceState)

        // Restore State
        repository = arguments?.getParcelable("args_widget_custom_quiz_repository")
            ?: WidgetCustomQuizViewModel.RepositoryImpl()

        // Update Views
        with (widgetCustomQuizViewModel) {
            // The fragment itself is the lifecycle owner, and LiveData delivers values only once
            // the owner is started, which is after onViewCreated has bound the lateinit card views
            // that updateViews uses.
            data.observe(this@WidgetCustomQuizFragment) { asset ->
                updateViews(asset)
            }
        }
    }

    /**
     * Views
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without attaching it to the container and kept in mainView, whose
        // visibility updateViews toggles.
        val view = layoutInflater.inflate(R.layout.fragment_widget_custom_quiz, container, false)
        mainView = view
        return view
    }

    /**
     * Data is reloaded on every resume, so the purchase and quiz flags are read again each time
     * the widget returns to the foreground.
     */
    override fun onResume() {

        // Begin
        super.onResume()

        // Refresh data
        widgetCustomQuizViewModel.loadData(
            activityContext,
            navigationItemAsset,
            dashboardWidgetAsset.navigationGroupId
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Setup views
        setupView()

        // Found views
        createQuizCard = view.findViewById(R.id.create_quiz)
        // The create card gets a fixed blue background with white title text; its icon and
        // description text never change after this.
        createQuizCard.setCardBackgroundColor(ContextCompat.getColor(activityContext, R.color.mastery_blue_600))
        createQuizCard.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_add_item)
        createQuizTitleView = createQuizCard.findViewById(R.id.title)
        createQuizTitleView.setTextColor(ContextCompat.getColor(activityContext, R.color.white))
        with (createQuizCard.findViewById(R.id.description) as TextView) {
            setTextColor(ContextCompat.getColor(activityContext, R.color.mastery_blue_200))
            setText(R.string.you_pick_length_subject_format)
        }

        // The list card's icon, title and description are static; only its visibility and click
        // handler are set later in updateViews.
        viewQuizListCard = view.findViewById(R.id.view_quiz_list)
        viewQuizListCard.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_list)
        with (viewQuizListCard.findViewById(R.id.title) as TextView) {
            setTextColor(ContextCompat.getColor(activityContext, R.color.mastery_blue_grey_700))
            setText(R.string.view_created_sessions)
        }
        with (viewQuizListCard.findViewById(R.id.description) as TextView) {
            setTextColor(ContextCompat.getColor(activityContext, R.color.mastery_blue_grey_600))
            setText(R.string.list_of_sessions_created)
        }
    }
}
