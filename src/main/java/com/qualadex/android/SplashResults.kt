package com.qualadex.android

import android.os.Parcelable
import com.qualadex.android.model.NavigationItemAsset
import kotlinx.parcelize.Parcelize

/**
 * What the splash found out for the screens after it; carried in a Bundle under
 * BaseActivity.ARGS_SPLASH_RESULTS.
 */
@Parcelize
class SplashResults(
    /** The sign-in screen's result code (201-207), 0 when the user was signed in already. */
    var userAccountResultCode: Int = 0,
    /** The onboarding questionnaire to run before home, if the user still has to fill it in. */
    var questionnaireNavigationItem: NavigationItemAsset? = null,
    var showUpgrade: Boolean = false,
    var showOnboardingUpgrade: Boolean = false
) : Parcelable
