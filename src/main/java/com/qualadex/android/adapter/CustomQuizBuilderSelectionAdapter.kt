/*
 * Binds a list of quiz builder items, each showing a label, a count and either an icon or a
 * checkbox, and turns taps into changes to each item's isSelected flag. The adapter and every
 * holder share one items list. bind reads it at the holder's current position, and the click
 * handlers change flags in place, then notify only the rows they changed. useCheckboxStyle is
 * fixed at construction and decides both the row layout and the selection rules, including how the
 * item marked isSelectionExclusive behaves.
 */
package com.qualadex.android.adapter

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.qualadex.android.R
import com.qualadex.android.Utils
import com.qualadex.android.model.CustomQuizBuilderItem

/**
 *  Adapter for the selectable items list of the custom quiz builder,
 *  shown either with icons or with checkboxes.
 */
class CustomQuizBuilderSelectionAdapter(val context: Context, val useCheckboxStyle: Boolean = false): RecyclerView.Adapter<CustomQuizBuilderSelectionAdapter.ItemHolder>(){

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Assigning a new list redraws every row. Changing flags inside the current list does not, so
     * the selection code calls notifyItemChanged itself.
     */
    var items = arrayListOf<CustomQuizBuilderItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(layoutInflater.inflate(R.layout.custom_quiz_builder_list_item, parent, false))
    }

    inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view),
        ViewHolderBinder  {

        private val iconHolder: View = view.findViewById(R.id.icon_holder)
        private val icon: ImageView = view.findViewById(R.id.icon)
        private val checkbox: ImageView = view.findViewById(R.id.checkbox)
        private val name: TextView = view.findViewById(R.id.name)
        private val count: TextView = view.findViewById(R.id.count)

        init {
            // The style never changes for this adapter, so visibility is set once per holder
            // instead of on every bind.
            iconHolder.visibility = if(useCheckboxStyle) View.GONE else View.VISIBLE
            checkbox.visibility = if(useCheckboxStyle) View.VISIBLE else View.GONE

            view.findViewById<View>(R.id.description).visibility = View.GONE
            view.findViewById<View>(R.id.options_menu).visibility = View.GONE
        }

        /**
         * In checkbox style the exclusive item acts as select-all. Suppose [All (exclusive), A, B]
         * are all clear: tapping All selects all three, and tapping A afterwards clears A and All
         * while B stays selected. Deselecting All leaves the other items untouched.
         */
        private fun checkboxStyleSelectedBehavior(item: CustomQuizBuilderItem){
            // The position is read at tap time, because the holder may have been rebound or moved
            // since bind.
            val index = bindingAdapterPosition
            //Default behavior
            item.isSelected = !item.isSelected
            notifyItemChanged(index)

            if(item.isSelected && item.isSelectionExclusive){
                //Select every item that is not selected yet
                items.forEachIndexed { pos, builderItem ->
                    if(!builderItem.isSelected){
                        builderItem.isSelected = true
                        notifyItemChanged(pos)
                    }
                }
            }else if(!item.isSelected && !item.isSelectionExclusive){
                updateSelectionExclusiveState(false)
            }
        }

        /**
         * In icon style the exclusive item and the other items replace each other. Suppose All
         * (exclusive) is selected: tapping A selects A and clears All. Tapping A again clears it,
         * which leaves nothing selected, so All is selected again.
         */
        private fun iconStyleSelectedBehavior(item: CustomQuizBuilderItem){
            val index = bindingAdapterPosition
            if(item.isSelectionExclusive){
                //Exclusive item: only the clicked item stays selected
                items.forEachIndexed { pos, builderItem ->
                    val oldVal = builderItem.isSelected
                    // Only the tapped position ends up selected, and only rows whose flag actually
                    // flipped are redrawn.
                    builderItem.isSelected = pos == index
                    if(oldVal != builderItem.isSelected){
                        notifyItemChanged(pos)
                    }
                }
            }else{
                //Default behavior
                item.isSelected = !item.isSelected
                notifyItemChanged(index)

                if(item.isSelected){
                    updateSelectionExclusiveState(false)
                }else{
                    //Select the exclusive item when nothing is selected anymore
                    var isAllDeselected = true
                    items.forEach {
                        if(it.isSelected){
                            isAllDeselected = false
                            // This return exits iconStyleSelectedBehavior itself, not just the
                            // lambda, so the code below runs only when no item is selected.
                            return
                        }
                    }
                    if(isAllDeselected){
                        updateSelectionExclusiveState(true)
                    }
                }
            }
        }

        /**
         * Sets only the first exclusive item. If the list has no exclusive item, nothing happens.
         */
        private fun updateSelectionExclusiveState(value: Boolean){
            items.indexOfFirst {item ->
                item.isSelectionExclusive
            }.let {
                if(it != -1){
                    items[it].isSelected = value
                    notifyItemChanged(it)
                }
            }
        }

        override fun bind() {
            // Reads the shared list at the current position, so the row always shows the item's
            // live flags.
            val item = items[bindingAdapterPosition]
            icon.visibility = if(item.iconUri == Uri.EMPTY) View.GONE else View.VISIBLE

            // Holders are reused, so clearing first keeps an earlier item's image from landing in
            // this row.
            Glide.with(context).clear(icon)//Stop any pending load before loading
            Glide.with(context)
                .load(item.iconUri)
                .into(icon)

            val resources = context.resources
            // Checkbox rows use the 16 size with normal weight. Icon rows use the 14 size with
            // medium weight and bold style.
            if(useCheckboxStyle){
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.text_size_16))
                name.typeface =
                    Utils.createTypeface(null, resources.getInteger(R.integer.font_weight_normal), Typeface.NORMAL)
            }else{
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.text_size_14))
                name.typeface =
                    Utils.createTypeface(null, resources.getInteger(R.integer.font_weight_medium), Typeface.BOLD)
            }

            name.text = item.label
            count.text = "${item.count}"

            // An item with a count of zero is dimmed to half opacity and disabled. A disabled view
            // does not deliver taps to the listener set below, so the item cannot be toggled by
            // tapping it.
            if(item.count == 0){
                itemView.isEnabled = false

                icon.alpha = 0.5f
                checkbox.alpha = 0.5f
                name.alpha =  0.5f
            }else{
                itemView.isEnabled = true

                icon.alpha = 1f
                checkbox.alpha = 1f
                name.alpha =  1f
            }
            checkbox.isSelected = item.isSelected
            // Only icon style marks the whole row as selected. Checkbox style shows the state
            // through the checkbox image alone.
            itemView.isSelected = !useCheckboxStyle && item.isSelected

            // The listener captures this item and replaces any listener set by a previous bind.
            itemView.setOnClickListener {
                if(useCheckboxStyle){
                    checkboxStyleSelectedBehavior(item)
                }else{
                    iconStyleSelectedBehavior(item)
                }
            }
        }
    }
}
