/*
 * Shows a custom quiz's summary as one flat list: a library title, the flashcard status rows, a
 * categories title, then one row per category. The `data` snapshot maps each adapter position to a
 * section by offsets, and view types choose the holder that reads its row back out of `data`.
 * Category rows open a popup that lets the user edit that category's subjects in a bottom sheet or
 * remove the category. Both actions change `data` in place and then notify only the affected row.
 */
package com.qualadex.android.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualadex.android.R
import com.qualadex.android.dialog.BaseBottomSheetDialogFragment
import com.qualadex.android.dialog.CustomQuizSubjectBottomSheetDialogFragment
import com.qualadex.android.model.CustomQuizBuilderItem
import com.qualadex.android.viewmodel.CustomQuizBuilderStepThreeViewModel

/**
 * The context must be a FragmentActivity, because the subject picker casts it to one to show the
 * bottom sheet.
 */
class CustomQuizBuilderSummaryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater = LayoutInflater.from(context)
    // Both section titles and the flashcard status rows come before the category rows.
    private val categoryItemsOffset
        get() = TOTAL_HEADER_TITLES + data.flashcardStatusItems.size
    /**
     * The first status row sits right after the library title, at position 1.
     */
    private val flashcardStatusItemsOffset = TOTAL_HEADER_TITLES - 1

    /**
     * Replacing the whole snapshot can change every section size, so every row is rebound.
     */
    var data = CustomQuizBuilderStepThreeViewModel.Data()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        // For example, 3 status items and 2 categories give 7 rows: 0 title, 1 to 3 status, 4
        // title, 5 and 6 categories.
        return TOTAL_HEADER_TITLES + data.flashcardStatusItems.size + data.categoryItems.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // The second title sits after the status rows. With 3 status items that is position 4;
            // with none it is position 1, which is matched here before the empty status range.
            0, TOTAL_HEADER_TITLES + data.flashcardStatusItems.size - 1 -> {
                ITEM_TYPE_TITLE
            }
            in flashcardStatusItemsOffset..data.flashcardStatusItems.size -> {
                ITEM_TYPE_FLASHCARD_STATUS_ITEM
            }
            else -> {
                ITEM_TYPE_CATEGORY_ITEM
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolderBinder).bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_TITLE -> {
                TitleHolder(
                    layoutInflater.inflate(
                        R.layout.custom_quiz_builder_title_item,
                        parent,
                        false
                    )
                )
            }
            ITEM_TYPE_FLASHCARD_STATUS_ITEM -> {
                FlashcardStatusItemHolder(
                    layoutInflater.inflate(R.layout.custom_quiz_builder_list_item, parent, false)
                )
            }
            ITEM_TYPE_CATEGORY_ITEM -> {
                CategoryItemHolder(
                    layoutInflater.inflate(R.layout.custom_quiz_builder_list_item, parent, false)
                )
            }
            else -> object : RecyclerView.ViewHolder(View(context)) {}
        }

    }

    inner class TitleHolder(view: View) : RecyclerView.ViewHolder(view), ViewHolderBinder {
        private val title: TextView = view.findViewById(R.id.title)

        override fun bind() {
            // Position 0 is the library title; the only other title row is the categories one.
            title.setText(if (bindingAdapterPosition == 0) R.string.library else R.string.categories)
        }
    }

    abstract inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view), ViewHolderBinder {
        private val icon: ImageView = view.findViewById(R.id.icon)
        private val name: TextView = view.findViewById(R.id.name)
        private val count: TextView = view.findViewById(R.id.count)
        val description: TextView = view.findViewById(R.id.description)
        val options: View = view.findViewById(R.id.options_menu)

        fun setup(item: CustomQuizBuilderItem) {
            // Rows without an icon collapse the icon view rather than leave a blank gap.
            icon.visibility = if (item.iconUri != Uri.EMPTY) View.VISIBLE else View.GONE
            // Holders are recycled, so the previous row's pending image load is cleared before
            // starting a new one.
            Glide.with(context).clear(icon)
            Glide.with(context).load(item.iconUri).into(icon)
            name.text = item.label
            count.text = item.count.toString()
        }
    }

    inner class FlashcardStatusItemHolder(view: View) : ItemHolder(view) {
        init {
            description.visibility = View.GONE
            options.visibility = View.GONE
        }

        override fun bind() {
            // Subtracting the offset of 1 turns positions 1 to n into list indices 0 to n-1.
            val item = data.flashcardStatusItems[bindingAdapterPosition - flashcardStatusItemsOffset]
            setup(item)
        }
    }

    inner class CategoryItemHolder(itemView: View) : ItemHolder(itemView) {
        @SuppressLint("InflateParams")
        override fun bind() {
            // The map is walked in iteration order to find the entry whose index equals the
            // position minus the category offset. With 3 status items, position 5 gives index 0.
            data.categoryItems.entries.forEachIndexed { index, categoryEntry ->
                if (index == bindingAdapterPosition - categoryItemsOffset) {
                    setup(categoryEntry.key)
                    // Subjects that are selection-exclusive don't count as real subjects, so a
                    // category with only those shows no description and no subjects option.
                    val hasSubjects = categoryEntry.value.any { !it.isSelectionExclusive }
                    description.visibility = if (hasSubjects) View.VISIBLE else View.GONE
                    if (hasSubjects) {
                        // A selected exclusive subject means the whole category is chosen, so the
                        // description shows the "all" string instead of a number. Otherwise it
                        // counts selected subjects that have a nonzero count.
                        val numSelections = if (categoryEntry.value.any { it.isSelectionExclusive && it.isSelected })
                            context.getString(R.string.all)
                        else
                            categoryEntry.value.count { it.isSelected && it.count > 0 }
                        description.text = context.getString(R.string.x_subjects, numSelections)
                    }
                    options.setOnClickListener { popupWindowViewOwner ->
                        val resources = context.resources
                        // The popup is inflated with no parent, which is why InflateParams is
                        // suppressed, and it has a fixed width so it can be offset to the left
                        // below.
                        val popupWindow = PopupWindow(
                            layoutInflater.inflate(R.layout.custom_quiz_popup_window, null, false),
                            resources.getDimensionPixelSize(R.dimen.custom_quiz_popup_window_width),
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                        popupWindow.contentView.findViewById<TextView>(R.id.title).text = categoryEntry.key.label
                        popupWindow.contentView.findViewById<View>(R.id.subjects).apply {
                            visibility = if (hasSubjects) View.VISIBLE else View.GONE
                            setOnClickListener {
                                val fragment: BaseBottomSheetDialogFragment =
                                    CustomQuizSubjectBottomSheetDialogFragment.newInstance(
                                        categoryEntry.key,
                                        categoryEntry.value
                                    )
                                // The result is applied only if the returned array has one flag
                                // per subject. A missing or mismatched array leaves the selections
                                // untouched.
                                fragment.onDismissWithResultListener = com.qualadex.android.dialog.OnDismissWithResultListener { bundle ->
                                    val selectionStates = bundle.getBooleanArray("result_selection_states") ?.takeIf { it.size == categoryEntry.value.size }
                                    selectionStates?.let { states ->
                                        states.forEachIndexed { index, state ->
                                            categoryEntry.value[index].isSelected = state
                                        }
                                        // Rebinding this row refreshes the subject count in its
                                        // description.
                                        notifyItemChanged(bindingAdapterPosition)
                                    }
                                }
                                fragment.show(context as FragmentActivity)
                                popupWindow.dismiss()
                            }
                        }
                        popupWindow.contentView.findViewById<View>(R.id.remove).setOnClickListener {
                            // The map is changed before notifying so that the row count already
                            // drops by one when the list animates the removal.
                            data.categoryItems.remove(categoryEntry.key)
                            notifyItemRemoved(bindingAdapterPosition)
                            popupWindow.dismiss()
                        }
                        popupWindow.elevation = resources.getDimension(R.dimen.global_elevation)
                        // Being focusable lets the popup receive focus and key events while it is
                        // shown.
                        popupWindow.isFocusable = true
                        // The x offset is measured from the anchor's left edge. With a 200 px
                        // width and 12 px padding the offset is -188, so the popup opens leftward
                        // and ends 12 px past the anchor's left edge.
                        popupWindow.showAsDropDown(
                            popupWindowViewOwner,
                            resources.getDimensionPixelSize(R.dimen.global_padding_medium_small) - popupWindow.width,
                            0
                        )
                    }
                }
            }
        }
    }

    companion object {
        const val ITEM_TYPE_TITLE = 0
        const val ITEM_TYPE_FLASHCARD_STATUS_ITEM = 1
        const val ITEM_TYPE_CATEGORY_ITEM = 2
        /**
         * The number of title rows, one before each section; every offset and the item count
         * include it.
         */
        const val TOTAL_HEADER_TITLES = 2
    }
}
