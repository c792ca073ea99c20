/*
 * Runs the first of three quiz-builder steps, in which the user picks question library sources. A
 * view model, built from a repository passed in the arguments, loads the sources. A LiveData
 * observer puts them in the list adapter and stores the category type ids in the shared
 * NavigationItemAsset. On continue, the selected ids and a bookmark flag are added to that same
 * asset's extra bundle. The asset is then handed to step two, which is committed through
 * FragmentFactory.
 */
package com.qualadex.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.qualadex.android.FragmentFactory
import com.qualadex.android.R
import com.qualadex.android.adapter.CustomQuizBuilderSelectionAdapter
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.ui.RecyclerViewListDivider
import com.qualadex.android.viewmodel.CustomQuizBuilderStepOneViewModel
import com.qualadex.android.viewmodel.CustomQuizBuilderStepOneViewModel.RepositoryImpl

class CustomQuizBuilderStepOneFragment : BaseFragment() {

    private lateinit var uiAdapter: CustomQuizBuilderSelectionAdapter

    private lateinit var continueButton: View

    /**
     * Must be set before the view model is first read, because the extrasProducer below reads this
     * field when the view model is created.
     */
    private lateinit var repository: CustomQuizBuilderStepOneViewModel.RepositoryImpl

    /**
     * The delegate is lazy, so the view model is created on first access in onCreate, after
     * repository has been assigned.
     */
    private val customQuizBuilderStepOneViewModel by viewModels<CustomQuizBuilderStepOneViewModel>(
        extrasProducer = {
            CustomQuizBuilderStepOneViewModel.createExtras(repository)
        },
        factoryProducer = {
            CustomQuizBuilderStepOneViewModel.factory
        }
    )

    companion object {
        @JvmOverloads
        @JvmStatic
        fun newInstance(
            navigationItemAsset: NavigationItemAsset,
            repository: CustomQuizBuilderStepOneViewModel.RepositoryImpl =
                RepositoryImpl()
        ): CustomQuizBuilderStepOneFragment {

            // These keys must match the ones read back in BaseFragment.onCreate and in onCreate
            // below.
            return CustomQuizBuilderStepOneFragment().apply {
                arguments = bundleOf(
                    "key_navigation_item_asset" to navigationItemAsset,
                    "args_custom_quiz_builder_step_one_repository" to repository
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        repository =
            arguments?.getParcelable("args_custom_quiz_builder_step_one_repository")
                ?: RepositoryImpl()

        uiAdapter = CustomQuizBuilderSelectionAdapter(activityContext)

        // The observer is tied to the fragment's lifecycle, so LiveData delivers values only once
        // the fragment is started, by which point onViewCreated has set continueButton.
        customQuizBuilderStepOneViewModel.data.observe(this) { data ->
            updateAdapter(data)
        }

        customQuizBuilderStepOneViewModel.loadData(
            activityContext,
            navigationItemAsset
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_custom_quiz_builder_step, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume, which had just shown the toolbar, so this step is displayed
        // without it.
        hideToolbar(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The background colour is set on a view in the host activity's layout, not in this
        // fragment's view, so it changes the whole screen.
        val baseLayout = requireActivity().findViewById<View>(R.id.base_layout)
        baseLayout.setBackgroundColor(
            ContextCompat.getColor(
                activityContext,
                R.color.mastery_grey_50
            )
        )

        view.findViewById<ImageView>(R.id.back_icon).also {
            it.setOnClickListener {
                // Going through the dispatcher lets registered back callbacks and the back stack
                // handle the press; the close icon instead ends the whole activity.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }
        view.findViewById<ImageView>(R.id.close_icon).also {
            it.setOnClickListener {
                requireActivity().finish()
            }
        }
        view.findViewById<TextView>(R.id.step).also {
            it.setText(R.string.step_1_of_3)
        }
        view.findViewById<TextView>(R.id.title).also {
            it.setText(R.string.select_question_library)
        }
        view.findViewById<TextView>(R.id.subtitle).also {
            it.setText(R.string.select_library_source)
        }

        val divider = RecyclerViewListDivider(activityContext)
            .apply {
                setFirstChildHasTopDivider(true)
                setDividerTint(
                    ContextCompat.getColorStateList(
                        activityContext,
                        R.color.list_divider
                    )
                )
            }

        view.findViewById<RecyclerView>(R.id.recycler_view).also {
            it.addItemDecoration(divider)
            it.adapter = uiAdapter
        }
        continueButton = view.findViewById<View>(R.id.continue_button).also {
            it.setOnClickListener {
                // For example, with A selected holding ids [1,2], B selected holding [] and C
                // unselected holding [3], this gives ids [1,2], bookmark mode true and labels [A,
                // B]. A selected item with null ids adds only its label.
                val selectedIds = ArrayList<Int>()
                val selectedSourceLabels = ArrayList<String>()
                var isBookmarkMode = false
                uiAdapter.items.forEach { item ->
                    if (item.isSelected) {
                        val ids = item.objectIds
                        if (ids != null) {
                            // An empty id list marks the bookmarked source.
                            if (ids.isEmpty()) {
                                isBookmarkMode = true
                            } else {
                                selectedIds.addAll(ids)
                            }
                        }
                        selectedSourceLabels += item.label
                    }
                }
                // The labels are sent as a single string from List.toString, for example "[A, B]".
                val properties = mapOf(getString(R.string.property_selected_tags) to selectedSourceLabels.toString())
                Analytics.trackEvent(getString(R.string.event_selected_question_library), properties)
                // This bundle belongs to the same asset that receives the category type ids in
                // updateAdapter, so step two gets all of these values together.
                navigationItemAsset.extraBundle
                    .putIntegerArrayList(
                        "extra_cq_flashcard_status_ids",
                        selectedIds
                    )
                navigationItemAsset.extraBundle
                    .putBoolean(
                        "extra_cq_bookmarked",
                        isBookmarkMode
                    )

                FragmentFactory.commitFragment(
                    requireActivity().supportFragmentManager,
                    CustomQuizBuilderStepTwoFragment.newInstance(navigationItemAsset)
                )
            }
        }

        // The button stays disabled until the observer delivers a non-empty list.
        updateContinueButtonEnabled()
    }

    private fun updateAdapter(data: CustomQuizBuilderStepOneViewModel.Data?) {
        // A null value is ignored, so the current items and the button state are kept.
        if (data == null)
            return

        // The category type ids are copied into an ArrayList because putIntegerArrayList takes
        // only that type.
        navigationItemAsset.extraBundle
            .putIntegerArrayList(
                "extra_cq_category_type_ids",
                ArrayList(data.categoryTypeIds)
            )

        uiAdapter.items = data.items

        updateContinueButtonEnabled()
    }

    private fun updateContinueButtonEnabled() {
        // Enabling depends only on how many items there are, not on the selection, so continue can
        // be pressed with nothing selected; that sends an empty id list and bookmark mode false.
        continueButton.isEnabled = uiAdapter.items.size > 0
    }
}
