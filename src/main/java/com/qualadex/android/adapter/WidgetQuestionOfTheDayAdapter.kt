/*
 * Fills a horizontal list of question-of-the-day cards for one dashboard widget. At construction
 * the adapter reads the active user's paid status and the two card widths once. It then shows
 * whatever list is passed to updateData, and nothing appears until that call. Each holder lays out
 * the first card wide with the question text, and every later card narrow with only the day and
 * date, adding a lock icon for unpaid users. Tapping a card either opens the upgrade screen or
 * opens the question and records an analytics event.
 */
package com.qualadex.android.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.qualadex.android.AssetHelper
import com.qualadex.android.FragmentFactory
import com.qualadex.android.R
import com.qualadex.android.UserHelper
import com.qualadex.android.Utils
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.DashboardWidgetAsset
import com.qualadex.android.model.NavigationItemAsset
import com.qualadex.android.viewmodel.WidgetQuestionOfTheDayViewModel

import java.util.ArrayList
import java.util.HashMap

class WidgetQuestionOfTheDayAdapter(val context: Context, val dashboardWidgetAsset: DashboardWidgetAsset) :
    RecyclerView.Adapter<WidgetQuestionOfTheDayAdapter.QotdViewHolder>() {

    private val layoutInflater = LayoutInflater.from(context)
    private var qotdDataList: ArrayList<WidgetQuestionOfTheDayViewModel.QotdData>? = null
    /**
     * False when loading the user returns null, so a missing user is handled like an unpaid one.
     */
    private val isPaidUser: Boolean
    private val firstItemWidth: Int
    private val otherItemWidth: Int

    init {
        val user = AssetHelper.loadUser(context, UserHelper.getActiveUser(context))
        isPaidUser = user?.isPaid ?: false
        val screenWidth = context.resources.displayMetrics.widthPixels
        // The first card takes 85% of the screen, so a 1080 px wide screen gives 918 px.
        firstItemWidth = (screenWidth * 0.85).toInt()
        otherItemWidth = context.resources.getDimensionPixelSize(R.dimen.dashboard_widget_qotd_card_width)
    }

    override fun getItemCount(): Int {
        // Zero until updateData has been called.
        return qotdDataList?.size ?: 0
    }

    fun updateData(qotdDataList: ArrayList<WidgetQuestionOfTheDayViewModel.QotdData>) {
        this.qotdDataList = qotdDataList
        // The whole list is redrawn because old and new lists are not compared.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QotdViewHolder {
        val view = layoutInflater.inflate(R.layout.question_of_the_day_card, parent, false)
        return QotdViewHolder(view)
    }

    override fun onBindViewHolder(holder: QotdViewHolder, position: Int) {
        holder.bind()
    }

    inner class QotdViewHolder(view: View) : RecyclerView.ViewHolder(view), ViewHolderBinder {

        private val question: TextView = view.findViewById(R.id.question)
        private val statusIcon: ImageView = view.findViewById(R.id.status_icon)
        private val day: TextView = view.findViewById(R.id.day)
        private val date: TextView = view.findViewById(R.id.date)

        override fun bind() {
            val position = bindingAdapterPosition
            // Binding does nothing while no list is set.
            val qotdData = qotdDataList?.get(position) ?: return
            val flashcardAsset = qotdData.flashcardAsset
            val calendar = qotdData.calendar

            // Holders are recycled, so each branch sets width, visibility, bias, drawable and both
            // texts, so no value is left over from an earlier card.
            if (position == 0) {
                question.text =
                    Html.fromHtml(flashcardAsset.question, Html.FROM_HTML_MODE_COMPACT)
                question.visibility = View.VISIBLE

                (itemView.layoutParams as RecyclerView.LayoutParams).width = firstItemWidth

                val layoutParams = day.layoutParams as ConstraintLayout.LayoutParams
                // A bias of 0 aligns the day text to the start, while the other branch uses 0.5 to
                // centre it.
                layoutParams.horizontalBias = 0f
                day.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)

                day.text = qotdData.dayAndDate
                // The first card shows day and date together in the day view, so the separate date
                // view is cleared.
                date.text = null
            } else {
                question.visibility = View.GONE

                (itemView.layoutParams as RecyclerView.LayoutParams).width = otherItemWidth

                val layoutParams = day.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.horizontalBias = 0.5f
                // A resource id of 0 means no drawable, so only unpaid users see the lock.
                day.setCompoundDrawablesRelativeWithIntrinsicBounds(if (isPaidUser) 0 else R.drawable.ic_lock_rounded, 0, 0, 0)

                day.text = qotdData.day
                date.text = qotdData.date
            }

            // A card counts as answered when correct is not null, whatever its value. The
            // analytics state below uses the same test.
            statusIcon.isSelected = flashcardAsset.correct != null

            itemView.setOnClickListener {
                // Compares the position captured when the card was bound, not the position at the
                // time of the tap.
                if (position != 0 && !isPaidUser) {
                    FragmentFactory.showUpgradeScreen(
                        context,
                        context.getString(R.string.property_upgrade_screen_source_qotd_widget),
                        dashboardWidgetAsset.id.toString()
                    )
                } else {
                    val navigationItemAsset = NavigationItemAsset()
                    navigationItemAsset.navigationDestination = "qotd"
                    navigationItemAsset.resourceId = flashcardAsset.id
                    navigationItemAsset.extraBundle.putInt("extra_flashcard_category_id", flashcardAsset.categoryId)

                    // Works only when the adapter was built with an Activity context, because the
                    // cast fails otherwise.
                    FragmentFactory.setFragment(context as Activity, navigationItemAsset, arrayListOf(flashcardAsset))

                    val properties = HashMap<String, String>()
                    properties[context.getString(R.string.property_state)] = if (flashcardAsset.correct != null) context.getString(R.string.value_answered) else context.getString(R.string.value_unanswered)
                    properties[context.getString(R.string.property_date)] = Utils.formatCalendarAsISO8601(calendar, true, true)
                    properties[context.getString(R.string.property_dashboard_id)] = dashboardWidgetAsset.appDashboardId.toString()
                    properties[context.getString(R.string.property_widget_title)] = dashboardWidgetAsset.name
                    properties[context.getString(R.string.property_asset_id)] = flashcardAsset.id.toString()
                    Analytics.trackEvent(context.getString(R.string.event_selected_qotd_widget), properties)
                }
            }
        }
    }
}
