/*
 * Provides a shared bottom-sheet dialog shell that subclasses fill with their own layout and
 * results. onCreate applies a transparent style and takes the hosting context as the dismiss
 * listener if it implements the interface. It also reads a NavigationItemAsset from the arguments.
 * onCreateView inflates a common modal layout and nests the subclass layout inside it.
 * onViewCreated forces the sheet to full height and the expanded state, wires the close button,
 * then calls the subclass's one-argument onViewCreated. Subclasses write into result, which is
 * handed to the listener when the dialog is dismissed.
 */
package com.qualadex.android.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.qualadex.android.R
import com.qualadex.android.model.NavigationItemAsset

abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    /**
     * Assigned only inside onViewCreated, and only when the dialog is a BottomSheetDialog; because
     * it is lateinit, reading it before then, or after the cast fails, throws.
     */
    lateinit var closeButton: ImageView
    /**
     * Filled in onCreate only when the fragment's context implements the interface; otherwise it
     * stays null and no result is delivered on dismiss.
     */
    var onDismissWithResultListener: OnDismissWithResultListener? = null

    /**
     * Subclasses put their outcome here, and this same bundle is passed to the listener on every
     * dismiss.
     */
    val result = Bundle()
    lateinit var navigationItemAsset: NavigationItemAsset

    @get:LayoutRes
    abstract val containerViewId: Int

    abstract fun onViewCreated(view: View)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.HLT_Transparent)

        context?.let { context ->
            if (context is OnDismissWithResultListener) {
                onDismissWithResultListener = context
            }
        }

        // Falls back to a default NavigationItemAsset when there are no arguments or the key is
        // absent, so the property is always initialized after onCreate.
        navigationItemAsset = arguments?.getParcelable<NavigationItemAsset>("key_navigation_item") ?: NavigationItemAsset()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bottom_sheet_modal, container, false)
        // A layout id of 0 means the subclass adds no content, which leaves the shared container
        // empty.
        if (containerViewId != 0) {
            val containerLayout: ViewGroup = view.findViewById(R.id.container)
            // Passing the container as the root attaches the inflated subclass layout directly
            // inside the shared shell.
            inflater.inflate(containerViewId, containerLayout)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dialog = dialog as? BottomSheetDialog
        dialog?.let { bottomSheetDialog ->
            val bottomSheet = bottomSheetDialog.findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                // Expand to fill screen height
                it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

                // Add padding to top of bottom sheet
                val topPadding = it.resources.getDimensionPixelSize(R.dimen.global_padding_small)
                it.setPadding(0, topPadding, 0, 0)
                it.clipToPadding = false

                // Animate bottom sheet in
                val slideInBottomAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.slide_in_bottom)
                it.startAnimation(slideInBottomAnimation)
            }

            val behavior = bottomSheetDialog.behavior
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With collapsing skipped, dragging the sheet down hides it instead of stopping at the
            // peek height.
            behavior.skipCollapsed = true

            // Setup close button
            val btnClose: ImageView = view.findViewById(R.id.btn_close)
            btnClose.setOnClickListener {
                bottomSheetDialog.dismiss()
            }

            closeButton = btnClose
        }

        // Runs after the base setup, so subclasses can rely on closeButton and the expanded
        // behavior already being configured.
        onViewCreated(view)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Give listener results
        onDismissWithResultListener?.onDismissWithResult(result)
    }

    fun show(activity: FragmentActivity) {
        // The concrete class's simple name becomes the fragment tag.
        show(activity.supportFragmentManager, javaClass.simpleName)
    }
}
