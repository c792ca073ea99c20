package com.qualadex.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserHelper.UpgradeStatus.Status;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.TieredSubscriptionActivity;
import com.qualadex.android.activity.TiersUpgradeActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.activity.UserAccountActivity;

/**
 * The root of every screen: a frame over the screen's coordinator layout that carries the floating
 * buttons (the upgrade button, and the assistant button that BaseActivity adds).
 */
public class CustomBaseLayout extends FrameLayout {

    public CustomBaseLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the upgrade button while the signed-in user can still upgrade (no paid plan, or a
     * lower tier, or a trial), except on the sign-in and upgrade screens; removes it otherwise.
     */
    public void checkUpgradeFAB(@NonNull Context context) {
        // The same string is both the button's tag and its label, so this lookup finds a button
        // added by an earlier call.
        String tag = context.getString(R.string.value_upgrade);
        View fab = findViewWithTag(tag);
        // The sign-in and upgrade screens never get the button.
        boolean screenAllows = !(context instanceof SplashActivity || context instanceof UserAccountActivity
                || context instanceof UpgradeActivity || context instanceof TiersUpgradeActivity
                || context instanceof TieredSubscriptionActivity);
        // Without a signed-in user (id not above zero), or on those screens, the status is not
        // fetched and any button is removed.
        Status status = UserHelper.getActiveUser(context) > 0 && screenAllows
                ? UserHelper.getUpgradeStatus(context).status : Status.NO_UPGRADE_AVAILABLE;
        boolean show = status == Status.UPGRADE_AVAILABLE || status == Status.TRIAL_ACTIVE;
        // The button is added or removed only when its state changes, so repeated calls never
        // stack buttons.
        if (!show && fab != null) {
            removeView(fab);
        } else if (show && fab == null) {
            ExtendedFloatingActionButton button = new ExtendedFloatingActionButton(context);
            button.setTag(tag);
            button.setText(tag);
            button.setOnClickListener(v -> FragmentFactory.showUpgradeScreen(context));
            // Pinned to the bottom end. Added last, it is drawn above the frame's other children.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
            int vertical = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_vertical);
            int horizontal = getResources().getDimensionPixelSize(R.dimen.fab_upgrade_margin_horizontal);
            params.setMargins(horizontal, vertical, horizontal, vertical);
            addView(button, params);
        }
    }
}
