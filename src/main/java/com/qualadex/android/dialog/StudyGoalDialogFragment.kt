/*
 * Shows a modal where the user picks one study goal from the options passed to newInstance, then
 * saves it and closes with a result string. onCreate reads the options and caches the user's paid
 * and rate-limit state once. onCreateDialog builds one tappable view per option, tags each view
 * with its option and selects the first. The current selection lives only in the isSelected flags
 * of the holder's children, which the save handler reads back. requiresUpgrade combines the three
 * cached fields to choose both the visible labels and whether saving ends with RESULT_UPGRADE.
 */
package com.qualadex.android.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.flexbox.FlexboxLayout
import com.qualadex.android.AssetHelper
import com.qualadex.android.R
import com.qualadex.android.RateLimitHelper
import com.qualadex.android.StudyGoalHelper
import com.qualadex.android.UserHelper
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.StudyGoalOption

class StudyGoalDialogFragment : BaseDialogFragment() {

    companion object {

        /**
         * newInstance stores the list under this key and onCreate reads it back, so both must use
         * the same key.
         */
        private const val ARGS_STUDY_GOAL_OPTIONS = "args_study_goal_options"

        /**
         * Result strings passed to dismissWithResult: RESULT_SUCCESS after a save or when nothing
         * was selected, RESULT_UPGRADE when the saved goal needs an upgrade, and RESULT_PROFILE
         * from the custom goal link.
         */
        const val RESULT_SUCCESS = "success"
        const val RESULT_UPGRADE = "upgrade"
        const val RESULT_PROFILE = "profile"

        fun newInstance(studyGoalOptions: ArrayList<StudyGoalOption>): StudyGoalDialogFragment {
            val fragment = StudyGoalDialogFragment()
            val arguments = Bundle()
            arguments.putParcelableArrayList(ARGS_STUDY_GOAL_OPTIONS, studyGoalOptions)
            fragment.arguments = arguments
            return fragment
        }
    }

    private lateinit var studyGoalOptions: ArrayList<StudyGoalOption>
    private lateinit var studyGoalOptionsHolder: FlexboxLayout

    /**
     * These three fields are set once in onCreate, so later changes in paid status or credits are
     * not seen while this instance lives.
     */
    private var isPaid = false
    private var rateLimited = false
    private var totalCredits = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument gives an empty list, and then no option is shown or selected.
        studyGoalOptions = arguments?.getParcelableArrayList(ARGS_STUDY_GOAL_OPTIONS) ?: ArrayList()

        val asset = AssetHelper.loadUser(mContext, UserHelper.getActiveUser(mContext))
        // A null asset counts as unpaid.
        isPaid = asset != null && asset.isPaid()

        rateLimited = RateLimitHelper.getRateLimitEnabled()
        totalCredits = RateLimitHelper.getTotalCredits()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(mContext)
        val builder = AlertDialog.Builder(mContext, R.style.HLT_NoActionBar)
        mDialogLayout = inflater.inflate(R.layout.fragment_study_goal_options, null)

        mDialogLayout.findViewById<View>(R.id.btn_close).setOnClickListener {
            // Close dismisses without any result.
            dismissAllowingStateLoss()
        }

        mDialogLayout.findViewById<View>(R.id.custom_goal).setOnClickListener {
            // The custom goal link leaves with RESULT_PROFILE and saves no goal.
            dismissWithResult(RESULT_PROFILE)

            // Send View Set Goal Analytics event
            Analytics.trackEvent(getString(R.string.event_viewed_set_custom_study_goal_from_modal))
        }

        val save = mDialogLayout.findViewById<TextView>(R.id.save)
        save.setOnClickListener {
            var result = RESULT_SUCCESS
            // At most one child is selected, because each option click clears all the others
            // first. With no selection, nothing is saved and the result stays RESULT_SUCCESS.
            val selectedView = studyGoalOptionsHolder.children.firstOrNull { it.isSelected }
            if (selectedView != null) {
                // The cast relies on the tag set when each option view is added below.
                val option = selectedView.tag as StudyGoalOption

                // Set Student study goal
                StudyGoalHelper.setUserStudyGoal(mContext, option.goal, true)

                // Requires upgrade
                if (requiresUpgrade(option)) {
                    // The goal has already been saved by this point, so an upgrade result still
                    // follows a stored goal.
                    result = RESULT_UPGRADE
                }

                // Send Saved Study Goal Analytics event
                val properties = HashMap<String, String>()
                properties[getString(R.string.property_number_of_questions)] = option.goal.toString()
                Analytics.trackEvent(getString(R.string.event_saved_study_goal_from_modal), properties)
            }

            // Dismiss
            dismissWithResult(result)
        }

        // The save listener reads this holder only at click time, so assigning it after that
        // listener is fine. The first-option click below does need it set.
        studyGoalOptionsHolder = mDialogLayout.findViewById(R.id.study_goal_options_holder)
        val timeEstimate = mDialogLayout.findViewById<TextView>(R.id.time_estimate)

        for (i in studyGoalOptions.indices) {
            val option = studyGoalOptions[i]
            val view = inflater.inflate(R.layout.study_goal_option, studyGoalOptionsHolder, false)
            view.tag = option

            // Clearing every sibling before selecting this view keeps the selection to a single
            // option.
            view.setOnClickListener {
                for (child in studyGoalOptionsHolder.children) {
                    child.isSelected = false
                }
                view.isSelected = true

                if (requiresUpgrade(option)) {
                    timeEstimate.setText(R.string.requires_subscription)
                    save.setText(R.string.save_and_start_trial)
                } else {
                    timeEstimate.text = option.time_estimate
                    save.setText(R.string.save_my_goal)
                }

                // Send Updated Study Goal Analytics event
                val properties = HashMap<String, String>()
                properties[getString(R.string.property_number_of_questions)] = option.goal.toString()
                Analytics.trackEvent(getString(R.string.event_updated_study_goal_from_modal), properties)
            }

            val optionNumber = view.findViewById<TextView>(R.id.study_goal_option_number)
            optionNumber.text = option.goal.toString()
            studyGoalOptionsHolder.addView(view)
        }

        // Start with the first option selected
        studyGoalOptionsHolder.getChildAt(0)?.callOnClick()

        builder.setView(mDialogLayout)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(mContext, R.color.black_90_transparent)))

        return dialog
    }

    /**
     * Example: rate limiting on, unpaid user, 10 credits. A goal of 15 gives true, and a goal of
     * 10 gives false because it only equals the credits. If the user is paid or rate limiting is
     * off, the result is always false.
     */
    private fun requiresUpgrade(option: StudyGoalOption): Boolean {
        return rateLimited && !isPaid && option.goal > totalCredits
    }
}
