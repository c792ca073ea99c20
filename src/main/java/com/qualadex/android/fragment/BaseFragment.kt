/*
 * Provides shared setup for the app's fragments. In onCreate it stores the host activity as a
 * context, creates a main-thread handler and reads a NavigationItemAsset from the arguments.
 * Subclasses can use those fields only after calling super.onCreate. Toolbar title and visibility
 * changes go to the host, cast as a BaseActivity, and onResume makes the toolbar visible again.
 */
package com.qualadex.android.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.qualadex.android.Debug
import com.qualadex.android.FragmentFactory
import com.qualadex.android.activity.BaseActivity
import com.qualadex.android.activity.HomeWidgetActivity
import com.qualadex.android.model.NavigationItemAsset

abstract class BaseFragment : Fragment(), View.OnClickListener {

    lateinit var activityContext: Context
    lateinit var handler: Handler

    lateinit var navigationItemAsset: NavigationItemAsset

    lateinit var mainView: View

    open var toolbarTitle: String? = null
        set(title) {
            field = title
            // Title changes are stored but not forwarded when the host is a HomeWidgetActivity;
            // any other host must be a BaseActivity, or the cast below fails.
            val isHomeActivity = activityContext is HomeWidgetActivity
            Debug.v("isHomeActivity: %b, title: %s", isHomeActivity, title)
            if (!isHomeActivity) {
                (activityContext as BaseActivity).setToolbarTitle(title)
            }
        }

    fun hideToolbar(hide: Boolean) {
        (activityContext as BaseActivity).hideToolbar(hide)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Debug.v()

        activityContext = requireActivity()
        handler = Handler(Looper.getMainLooper())

        // Get the navigation item asset from the arguments, or fall back to an empty one.
        val bundle = arguments
        // The key must match the one subclasses use when building arguments, such as newInstance
        // in the quiz builder fragments.
        navigationItemAsset = bundle?.getParcelable("key_navigation_item_asset") ?: NavigationItemAsset()
        Debug.v("navigationItem: %s", navigationItemAsset)
    }

    override fun onResume() {
        super.onResume()
        Debug.v()
        // Subclasses that need the toolbar hidden call hideToolbar(true) after super.onResume, so
        // their call runs last and wins.
        hideToolbar(false)
    }

    /**
     * Open a new fragment.
     *
     * @param navigationItemAsset Model holding info.
     */
    fun setFragment(navigationItemAsset: NavigationItemAsset) {
        Debug.v()
        // Requires the host to be an Activity, which holds after onCreate because activityContext
        // comes from requireActivity.
        FragmentFactory.setFragment(activityContext as Activity, navigationItemAsset)
    }

    override fun onClick(v: View) {
        // No-op by default; subclasses handle their own clicks.
    }

    companion object {

        const val KEY_ID = "key_id"
    }
}
