/*
 * Second step of a custom quiz builder: a fragment that loads selectable categories through a view
 * model, lists them, and passes the chosen category ids on to step three. The repository travels
 * in the fragment arguments, and onCreate reads it before the view model is first touched, because
 * the view model's extras are built from it. Loaded data replaces the adapter's items. The
 * continue button is enabled only while the list is non-empty. On continue, the selected ids and
 * labels go to analytics, the ids are stored in the navigation asset's extra bundle, and step
 * three is committed.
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
import com.qualadex.android.viewmodel.CustomQuizBuilderStepTwoViewModel

class CustomQuizBuilderStepTwoFragment : BaseFragment() {

    /**
     * Created lazily on first access; the extras producer reads repository, so that first access
     * must come after onCreate assigns it, or the lateinit throws.
     */
    private val customQuizBuilderStepTwoViewModel: CustomQuizBuilderStepTwoViewModel by viewModels(
            extrasProducer = { CustomQuizBuilderStepTwoViewModel.createExtras(repository) },
            factoryProducer = { CustomQuizBuilderStepTwoViewModel.Factory }
    )

    private lateinit var repository: CustomQuizBuilderStepTwoViewModel.RepositoryImpl

    // UI Elements
    private lateinit var uiAdapter: CustomQuizBuilderSelectionAdapter

    companion object {
        @JvmOverloads
        @JvmStatic
        fun newInstance(navigationItemAsset: NavigationItemAsset, repository: CustomQuizBuilderStepTwoViewModel.RepositoryImpl = CustomQuizBuilderStepTwoViewModel.RepositoryImpl()): CustomQuizBuilderStepTwoFragment {
            return CustomQuizBuilderStepTwoFragment().apply {
                arguments = bundleOf("key_navigation_item_asset" to navigationItemAsset,
                        "args_custom_quiz_builder_step_two_repository" to repository)
            }
        }
    }

    /**
     * ------------------------------------------------------------------------
     * private interface
     * ------------------------------------------------------------------------
     */

    private fun updateAdapter(data: CustomQuizBuilderStepTwoViewModel.Data?) {
        // Null data is ignored, leaving the current items and button state unchanged.
        if (data == null) {
            return
        }

        uiAdapter.items = data.items
        updateContinueButtonEnabled()
    }

    private fun updateContinueButtonEnabled() {
        // Depends only on whether items exist, not on whether any are selected. With items but no
        // selection, continue still proceeds with an empty id list. The data observer is tied to
        // the fragment lifecycle, so it delivers only after onViewCreated has assigned
        // continueButton.
        continueButton.isEnabled = uiAdapter.items.isNotEmpty()
    }

    /**
     * ------------------------------------------------------------------------
     * Lifecycle
     * ------------------------------------------------------------------------
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to a fresh RepositoryImpl when arguments are absent or hold no repository
        // under this key.
        repository = arguments?.getParcelable("args_custom_quiz_builder_step_two_repository") ?: CustomQuizBuilderStepTwoViewModel.RepositoryImpl()
        uiAdapter = CustomQuizBuilderSelectionAdapter(activityContext)

        /**
         * Live Data
         */
        customQuizBuilderStepTwoViewModel.data.observe(this) { data -> updateAdapter(data) }

        // Called once per fragment instance; results arrive asynchronously through the observer
        // registered above.
        customQuizBuilderStepTwoViewModel.loadData(activityContext, navigationItemAsset)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_custom_quiz_builder_step, container, false)
    }

    override fun onResume() {
        super.onResume()
        hideToolbar(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Recolours the host activity's base layout rather than this fragment's own view.
        requireActivity().findViewById<View>(R.id.base_layout).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.mastery_grey_50))

        val backIcon = view.findViewById<ImageView>(R.id.back_icon)
        backIcon.setOnClickListener {
            // Routed through the dispatcher so registered back callbacks can intercept it, whereas
            // the close icon ends the whole activity.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        val closeIcon = view.findViewById<ImageView>(R.id.close_icon)
        closeIcon.setOnClickListener {
            requireActivity().finish()
        }

        val step = view.findViewById<TextView>(R.id.step)
        step.setText(R.string.step_2_of_3)

        val title = view.findViewById<TextView>(R.id.title)
        title.setText(R.string.select_categories)

        val subtitle = view.findViewById<TextView>(R.id.subtitle)
        subtitle.setText(R.string.select_categories_source)

        val divider = RecyclerViewListDivider(activityContext).apply {
            // The first row also gets a divider above it.
            setFirstChildHasTopDivider(true)
            setDividerTint(ContextCompat.getColorStateList(activityContext, R.color.list_divider))
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.addItemDecoration(divider)
        recyclerView.adapter = uiAdapter

        continueButton = view.findViewById(R.id.continue_button)
        continueButton.setOnClickListener {
            val selectedIds = mutableListOf<Int>()
            val selectedCategories = mutableListOf<String>()

            // Only selected items contribute. For example, selected A with ids [1, 2] and selected
            // B with null ids give ids [1, 2] and names [A, B].
            for (item in uiAdapter.items) {
                if (item.isSelected) {
                    selectedIds.addAll(item.objectIds ?: emptyList())
                    selectedCategories.add(item.label)
                }
            }

            // Both lists are sent in their toString form, such as "[1, 2]".
            val properties = mapOf(
                    getString(R.string.property_category_ids) to selectedIds.toString(),
                    getString(R.string.property_category_names) to selectedCategories.toString()
            )
            Analytics.trackEvent(getString(R.string.event_selected_categories), properties)

            // Writes into the same navigation asset that is then handed to step three, which is
            // how the ids reach the next step.
            navigationItemAsset.extraBundle.putIntegerArrayList("extra_cq_category_ids", ArrayList<Int>(selectedIds))

            FragmentFactory.commitFragment(requireActivity().supportFragmentManager, CustomQuizBuilderStepThreeFragment.newInstance(navigationItemAsset))
        }

        // Update
        updateContinueButtonEnabled()
    }

    /**
     * Assigned in onViewCreated; any read before then throws an uninitialized-property exception.
     */
    private lateinit var continueButton: View
}
