/*
 * Shows a parent quiz builder item's children as a selectable list and reports which of them end
 * up selected. newInstance stores copies of the children in the arguments, and onCreate reads them
 * back and gives them to the adapter. onViewCreated runs after the base class setup. It caps the
 * sheet height, restyles the close button, shows the parent's icon and label, and wires the
 * clear-all and confirm actions. Confirming records each adapter item's isSelected flag, in
 * adapter order, as a boolean array in result and sends an analytics event. It then dismisses, so
 * the base class passes the array to the listener, which matches the states to its items by index.
 */
package com.qualadex.android.dialog

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qualadex.android.R
import com.qualadex.android.adapter.CustomQuizBuilderSelectionAdapter
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.CustomQuizBuilderItem

class CustomQuizSubjectBottomSheetDialogFragment : BaseBottomSheetDialogFragment() {
    companion object {
        const val PARENT_QUIZ_BUILDER_ITEM = "parent_quiz_builder_item"
        const val CHILD_QUIZ_BUILDER_ITEMS = "child_quiz_builder_items"

        // Result key
        const val RESULT_SELECTION_STATES = "result_selection_states"

        fun newInstance(
            parentQuizBuilderItem: CustomQuizBuilderItem,
            childQuizBuilderItems: ArrayList<CustomQuizBuilderItem>
        ): CustomQuizSubjectBottomSheetDialogFragment {
            return CustomQuizSubjectBottomSheetDialogFragment().apply {
                // Copy data so we don't accidentally edit the originals
                val copiedChildren = ArrayList(childQuizBuilderItems.map { it.copy() })
                arguments = bundleOf(
                    PARENT_QUIZ_BUILDER_ITEM to parentQuizBuilderItem,
                    CHILD_QUIZ_BUILDER_ITEMS to copiedChildren
                )
            }
        }
    }

    private lateinit var parentQuizBuilderItem: CustomQuizBuilderItem
    private lateinit var childQuizBuilderItems: ArrayList<CustomQuizBuilderItem>
    private lateinit var uiAdapter: CustomQuizBuilderSelectionAdapter

    override val containerViewId: Int get() = R.layout.fragment_custom_quiz_subjects

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replaces the transparent style set in the base onCreate; this still happens before the
        // dialog is created, so it takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.HLT_NoActionBar_SemiTransparent)

        // Get bundle arguments
        arguments?.let { args ->
            parentQuizBuilderItem = args.getParcelable(PARENT_QUIZ_BUILDER_ITEM) ?: CustomQuizBuilderItem()
            // If arguments are null, neither lateinit property is assigned and the next block
            // throws, so the fragment is expected to be built through newInstance.
            childQuizBuilderItems = args.getParcelableArrayList(CHILD_QUIZ_BUILDER_ITEMS) ?: ArrayList()
        }

        // RecyclerView adapter
        uiAdapter = CustomQuizBuilderSelectionAdapter(requireActivity(), true).apply {
            // Selection changes are later read back through uiAdapter.items by the clear-all and
            // confirm handlers.
            items = childQuizBuilderItems
        }
    }

    override fun onViewCreated(view: View) {
        // Limit the height of the bottom sheet area
        val dialog = dialog as? BottomSheetDialog
        dialog?.let {
            // This caps the sheet's height even though the base class sets its layout height to
            // MATCH_PARENT.
            it.behavior.maxHeight = resources.getDimensionPixelSize(R.dimen.custom_quiz_subjects_height)
        }

        // Setup close button
        closeButton.setImageResource(R.drawable.ic_close_x)
        closeButton.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.mastery_blue_grey_400))
        val padding = resources.getDimensionPixelSize(R.dimen.global_padding_medium)
        closeButton.setPadding(padding, padding, padding, padding)
        closeButton.visibility = View.VISIBLE

        // Icon
        val icon: ImageView = view.findViewById(R.id.icon)
        // Cancels any earlier load into this view before the parent icon is requested.
        Glide.with(this).clear(icon)
        Glide.with(this)
                .load(parentQuizBuilderItem.iconUri)
                .into(icon)

        // Title
        val title: TextView = view.findViewById(R.id.title)
        title.text = parentQuizBuilderItem.label

        // Clear selection
        val clearAll: TextView = view.findViewById(R.id.clear_all)
        clearAll.setOnClickListener {
            // Deselects every item, including exclusive ones, and refreshes each row by its
            // position.
            uiAdapter.items.forEachIndexed { index, item ->
                item.isSelected = false
                uiAdapter.notifyItemChanged(index)
            }
        }

        // Main RecyclerView
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.adapter = uiAdapter

        // Confirm button
        val selectSubjects: TextView = view.findViewById(R.id.select_subjects)
        selectSubjects.setOnClickListener {
            // Collect results
            val selectionStates = mutableListOf<Boolean>()

            // Analytic properties
            val subcategoryIds = mutableListOf<Int>()
            val subcategoryNames = mutableListOf<String>()

            uiAdapter.items.forEach {
                // Adds one entry per adapter item, whether or not it is selected, so the array
                // length equals the item count.
                selectionStates.add(it.isSelected)

                // Collect analytic properties if selected and with content
                if (it.isSelected && !it.isSelectionExclusive && it.count > 0) {
                    it.objectIds?.let { objectIds -> subcategoryIds.addAll(objectIds) }
                    subcategoryNames.add(it.label)
                }
            }

            // Track event
            val eventProperties = mapOf(
                getString(R.string.property_subcategory_ids) to subcategoryIds.toString(),
                getString(R.string.property_subcategory_names) to subcategoryNames.toString()
            )
            // Each list goes out in its toString form, for example "[12, 40]".
            Analytics.trackEvent(getString(R.string.event_tapped_select_subjects), eventProperties)

            // Written before dismiss, so the base onDismiss delivers the bundle with this array
            // already in it.
            result.putBooleanArray(RESULT_SELECTION_STATES, selectionStates.toBooleanArray())
            dismiss()
        }
    }
}
