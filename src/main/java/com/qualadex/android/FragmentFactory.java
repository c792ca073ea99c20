package com.qualadex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.activity.BaseActivity;
import com.qualadex.android.activity.ContentActivity;
import com.qualadex.android.activity.CustomQuizActivity;
import com.qualadex.android.activity.FullscreenActivity;
import com.qualadex.android.activity.HomeWidgetActivity;
import com.qualadex.android.activity.SplashActivity;
import com.qualadex.android.activity.TieredSubscriptionActivity;
import com.qualadex.android.activity.TiersUpgradeActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.activity.ViewPagerActivity;
import com.qualadex.android.assistant.AssistantChatActivity;
import com.qualadex.android.fragment.AttachmentsListFragment;
import com.qualadex.android.fragment.CategoriesFragment;
import com.qualadex.android.fragment.ChecklistFragment;
import com.qualadex.android.fragment.ContentSourceFragment;
import com.qualadex.android.fragment.DiscussionsFragment;
import com.qualadex.android.fragment.ProgressFragment;
import com.qualadex.android.fragment.SearchFragment;
import com.qualadex.android.model.Asset;
import com.qualadex.android.model.BaseAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.ProgressMeterData;
import com.qualadex.android.model.QuizGroupingAsset;
import com.qualadex.android.model.UserAsset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Opens the screen a navigation item names (its destination) in the activity that hosts it. The
 * item goes in the intent's "key_intent_extra" bundle (with the questions, if any), where
 * BaseActivity reads it. A destination no screen answers yet opens nothing. Questions open in the
 * question pager; a quiz's item (and its review's) carries the quiz's category as resource id, a
 * quiz grouping's the grouping, which opens through QuizUtils.
 */
public final class FragmentFactory {

    /**
     * The item, the questions, the progress meter and the analytics properties sit inside this
     * bundle, not among the intent's own extras.
     */
    public static final String KEY_INTENT_EXTRA = "key_intent_extra";
    public static final String KEY_NAVIGATION_ITEM_ASSET = "key_navigation_item_asset";
    public static final String KEY_ASSETS = "key_assets";
    public static final String KEY_PROGRESS_METER_DATA = "key_progress_meter_data";
    public static final String KEY_ANALYTICS_PROPERTIES = "key_analytics_properties";
    /** In the item's extra bundle: the sign-in screen's user action (100 re-sign-in, 105 sign-in, 106 profile, 107 admin link). */
    public static final String KEY_USER_ACTION = "key_user_action";
    /** In the item's extra bundle: a message for the sign-in screen to show. */
    public static final String KEY_MESSAGE = "key_message";
    /**
     * In the item's extra bundle: the catalog page whose questionnaire is shown.
     */
    public static final String KEY_EXTRA_BUNDLE_ASSET = "key_extra_bundle_asset";

    /** App destinations of the plan lists behind "more options". */
    public static final String TIERS_UPGRADE = "internal_tiers_upgrade";
    public static final String TIERED_SUBSCRIPTION = "internal_tiered_subscription";
    public static final String CATALOG_QUESTIONNAIRE = "internal_catalog_questionnaire";
    static final String ONBOARDING_QUESTIONNAIRE = QuestionnaireHelper.DESTINATION_ONBOARDING_QUESTIONNAIRE;

    /** Destinations that list categories (CategoriesFragment). */
    static final List<String> CATEGORY_DESTINATIONS = Arrays.asList(NavigationDestination.FLASHCARD_CATEGORIES,
            NavigationDestination.TERM_CATEGORIES, NavigationDestination.QUIZ_CATEGORIES, NavigationDestination.SCENARIO_CATEGORIES,
            NavigationDestination.LEARNING_MODULE_CATEGORIES, NavigationDestination.ATTACHMENT_CATEGORIES, NavigationDestination.QUIZZES,
            NavigationDestination.FLASHCARDS, NavigationDestination.TERMINOLOGY);

    /**
     * These request codes must stay distinct, because onActivityResult tells the returning screen
     * apart by them.
     */
    public static final int REQUEST_USER_ACCOUNT = 71;
    public static final int REQUEST_CUSTOM_QUIZ_BUILDER = 74;
    public static final int REQUEST_ONBOARDING_QUESTIONNAIRE = 79;
    public static final int REQUEST_CATALOG_QUESTIONNAIRE = 81;

    private FragmentFactory() {
    }

    /** The activity hosting the destination's screen; with questions, the question pager. Null for none yet. */
    @Nullable
    static Class<? extends Activity> getHostActivity(@Nullable String destination, boolean hasAssets) {
        // The probe item builds and drops a fragment. Without questions, any destination
        // newFragment answers goes to ContentActivity. This check comes first, so such a
        // destination in the switch below applies only with questions.
        NavigationItemAsset probe = new NavigationItemAsset();
        probe.setNavigationDestination(destination);
        if (!hasAssets && newFragment(probe) != null) {
            return ContentActivity.class;
        }
        // A null destination is switched as the empty string, because switching on a null string
        // throws.
        switch (destination == null ? "" : destination) {
            case NavigationDestination.USER_ACCOUNT:
                return UserAccountActivity.class;
            case NavigationDestination.INTERNAL_ASSISTANT_CHAT:
                return AssistantChatActivity.class;
            case NavigationDestination.INTERNAL_USER_QUIZ_BUILDER:
            case NavigationDestination.USER_QUIZZES:
                return CustomQuizActivity.class;
            case NavigationDestination.UPGRADE:
            case NavigationDestination.BROADCAST_UPGRADE_SCREEN:
                return UpgradeActivity.class;
            case NavigationDestination.PURCHASE_ORDER:
            case NavigationDestination.CATALOG:
            case TIERS_UPGRADE:
                return TiersUpgradeActivity.class;
            case TIERED_SUBSCRIPTION:
                return TieredSubscriptionActivity.class;
            case NavigationDestination.INTERNAL_QUIZ_REVIEW:
            case NavigationDestination.INTERNAL_SCENARIO_REVIEW:
            case NavigationDestination.INTERNAL_QUIZ_GROUPING_REVIEW:
            case NavigationDestination.INTERNAL_CUSTOM_QUIZ_REVIEW:
                return ViewPagerActivity.class;
            case NavigationDestination.ATTACHMENT:
            case ONBOARDING_QUESTIONNAIRE:
            case CATALOG_QUESTIONNAIRE:
                return FullscreenActivity.class;
            default:
                // With questions, any destination not listed opens the question pager.
                return hasAssets ? ViewPagerActivity.class : null;
        }
    }

    /** The screen of a destination hosted by ContentActivity; null for the others. */
    @Nullable
    public static Fragment newFragment(@NonNull NavigationItemAsset item) {
        // String.valueOf keeps a null destination from throwing in contains and in the switch.
        String destination = String.valueOf(item.getNavigationDestination());
        // Category destinations are checked before the switch and never reach it.
        if (CATEGORY_DESTINATIONS.contains(destination)) {
            return CategoriesFragment.newInstance(item);
        }
        switch (destination) {
            case NavigationDestination.PROGRESS:
            case NavigationDestination.PROGRESS_GROUPING:
                return ProgressFragment.newInstance(item, null);
            case NavigationDestination.ATTACHMENTS:
                return AttachmentsListFragment.newInstance(item);
            case NavigationDestination.CONTENT_SOURCE:
                return ContentSourceFragment.newInstance(item);
            case NavigationDestination.SEARCH:
                return SearchFragment.newInstance(item);
            case NavigationDestination.INTERNAL_CHECKLIST:
                return ChecklistFragment.newInstance(item);
            case NavigationDestination.DISCUSSIONS:
                return DiscussionsFragment.newInstance(item);
            default:
                return null;
        }
    }

    /** An intent for host carrying the item, the questions and the progress meter in "key_intent_extra". */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Class<?> host, @NonNull NavigationItemAsset item,
            @Nullable ArrayList<? extends Asset> assets, @Nullable ProgressMeterData progressMeterData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_NAVIGATION_ITEM_ASSET, item);
        bundle.putParcelableArrayList(KEY_ASSETS, assets);
        bundle.putParcelable(KEY_PROGRESS_METER_DATA, progressMeterData);
        return new Intent(context, host).putExtra(KEY_INTENT_EXTRA, bundle);
    }

    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset item) {
        setFragment(activity, item, null, null);
    }

    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset item, @Nullable ArrayList<? extends Asset> assets) {
        setFragment(activity, item, assets, null);
    }

    /** Opens the item's screen, with the questions to go through (and the quiz's progress meter). */
    public static void setFragment(@NonNull Activity activity, @NonNull NavigationItemAsset item,
            @Nullable ArrayList<? extends Asset> assets, @Nullable ProgressMeterData progressMeterData) {
        // The special cases run in order before the host lookup, and each returns, so only the
        // first that matches opens anything.
        if (NavigationDestination.INTERNAL_STUDY_GOAL.equals(item.getNavigationDestination())) {
            // a dialog over the screen that asks for it
            StudyGoalHelper.showStudyGoalDialog((FragmentActivity) activity);
            return;
        }
        // This applies only without questions; with questions a grouping falls through to the host
        // lookup.
        if (NavigationDestination.QUIZ_GROUPING.equals(item.getNavigationDestination()) && assets == null) {
            // the grouping (the item's resource) is taken, continued or reviewed as its state says
            QuizGroupingAsset grouping = AssetHelper.loadQuizGrouping(activity, item.getResourceId());
            // A grouping not found in the content opens nothing.
            if (grouping != null) {
                QuizUtils.checkForGroupingQuizStart(activity, item, grouping);
            }
            return;
        }
        if ((NavigationDestination.isUserQuiz(item.getNavigationDestination())
                || NavigationDestination.QUIZ.equals(item.getNavigationDestination())) && assets == null) {
            // a custom quiz or a home card's quiz (its category is the item's resource) is taken, continued or reviewed as its state says
            QuizUtils.checkForQuizStart(activity, item, item.getResourceId());
            return;
        }
        // Questions count as present whenever the list is not null, even when it is empty.
        Class<? extends Activity> host = getHostActivity(item.getNavigationDestination(), assets != null);
        // When no host answers the destination, nothing opens and only this log line shows it.
        Debug.v("destination: %s, host: %s", item.getNavigationDestination(), host);
        // The builder is started for a result, without the questions or the progress meter.
        if (NavigationDestination.INTERNAL_USER_QUIZ_BUILDER.equals(item.getNavigationDestination())) {
            // the quiz built comes back to the activity's onActivityResult, which opens it
            activity.startActivityForResult(createIntent(activity, host, item, null, null), REQUEST_CUSTOM_QUIZ_BUILDER);
        } else if (host != null) {
            activity.startActivity(createIntent(activity, host, item, assets, progressMeterData));
        }
    }

    /** Shows the fragment in the activity's screen container, on the back stack. */
    public static void commitFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        // replace removes whatever the container holds. The back stack entry is named by the
        // fragment's simple class name, so Back returns to the previous screen.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
    }

    public static void showUpgradeScreen(@NonNull Context context) {
        showUpgradeScreen(context, null, null, null, null);
    }

    public static void showUpgradeScreen(@NonNull Context context, @Nullable String source, @Nullable String sourceId) {
        showUpgradeScreen(context, null, source, sourceId, null);
    }

    /**
     * Opens the upgrade screen. Its analytics learn where it was opened from: source and sourceId,
     * else the type and id of the asset the user wanted; extras go to the screen as they are.
     */
    public static void showUpgradeScreen(@NonNull Context context, @Nullable BaseAsset asset, @Nullable String source,
            @Nullable String sourceId, @Nullable Bundle extras) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(NavigationDestination.UPGRADE);
        Bundle bundle = item.getExtraBundle();
        // Extras go in first, so the source keys set below win over the same keys in them.
        if (extras != null) {
            bundle.putAll(extras);
        }
        if (asset != null) {
            bundle.putString(context.getString(R.string.property_source_type), asset.getType());
            bundle.putString(context.getString(R.string.property_source_id), String.valueOf(asset.getId()));
        }
        if (source != null) {
            bundle.putString(context.getString(R.string.property_source), source);
        }
        // This comes after the asset, so a given sourceId replaces the asset's id as the source
        // id.
        if (sourceId != null) {
            bundle.putString(context.getString(R.string.property_source_id), sourceId);
        }
        // The context must be an Activity.
        setFragment((Activity) context, item);
    }

    /**
     * Opens the home screen with what the splash found out and the intent's link and extras (so a
     * deep link reaches home); the splash closes behind it.
     */
    public static void startHomeActivity(@NonNull Activity activity, @NonNull Intent intent, @Nullable SplashResults splashResults,
            @Nullable Bundle extras) {
        Intent home = new Intent(activity, HomeWidgetActivity.class).setData(intent.getData());
        // The intent's extras go in before the given extras, so the given ones win on a shared
        // key.
        if (intent.getExtras() != null) {
            home.putExtras(intent.getExtras());
        }
        if (extras != null) {
            home.putExtras(extras);
        }
        if (splashResults != null) {
            home.putExtra(BaseActivity.ARGS_SPLASH_RESULTS, splashResults);
        }
        activity.startActivity(home);
        // Only the splash closes; from any other activity, home opens on top of it.
        if (activity instanceof SplashActivity) {
            activity.finish();
        }
    }

    /**
     * Opens the sign-in screen for request 71 with the user action (and message) in the item's extra
     * bundle; the intent's link (e.g. the admin sign-in link) goes with it.
     */
    public static void startUserAccountActivityForResults(@NonNull Activity activity, @NonNull Intent intent, @Nullable Bundle extras,
            @Nullable String message, int userAction) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(NavigationDestination.USER_ACCOUNT);
        item.getExtraBundle().putInt(KEY_USER_ACTION, userAction);
        item.getExtraBundle().putString(KEY_MESSAGE, message);
        // The user action and the message travel inside the item, while the extras go on the
        // intent itself, outside "key_intent_extra". The message may be null.
        Intent account = createIntent(activity, UserAccountActivity.class, item, null, null).setData(intent.getData());
        if (extras != null) {
            account.putExtras(extras);
        }
        activity.startActivityForResult(account, REQUEST_USER_ACCOUNT);
    }

    /** Opens the onboarding questionnaire for request 79. */
    public static void startOnboardingQuestionnaireForResults(@NonNull Activity activity, @NonNull NavigationItemAsset item,
            @Nullable Bundle extras) {
        // The extras go on the intent itself, outside "key_intent_extra".
        Intent intent = createIntent(activity, FullscreenActivity.class, item, null, null);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, REQUEST_ONBOARDING_QUESTIONNAIRE);
    }

    /**
     * Opens the catalog page's questionnaire for request 81; its result hands back the item, which
     * carries the page ("key_extra_bundle_asset"), and the analytics properties.
     */
    public static void startCatalogQuestionnaireForResults(@NonNull Activity activity, @NonNull CatalogPageAsset catalogPageAsset,
            @NonNull HashMap<String, String> analyticsProperties) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(CATALOG_QUESTIONNAIRE);
        item.getExtraBundle().putParcelable(KEY_EXTRA_BUNDLE_ASSET, catalogPageAsset);
        Intent intent = createIntent(activity, FullscreenActivity.class, item, null, null);
        // The analytics properties are added to the built intent's "key_intent_extra" bundle,
        // beside the item.
        intent.getBundleExtra(KEY_INTENT_EXTRA).putSerializable(KEY_ANALYTICS_PROPERTIES, analyticsProperties);
        activity.startActivityForResult(intent, REQUEST_CATALOG_QUESTIONNAIRE);
    }

    /**
     * The plan list behind "more options" on the upgrade screen: the tiers for an app sold in
     * tiered pricing, the subscription tiers otherwise.
     */
    @NonNull
    public static String getNavigationBaseUpgradeFragmentDestination(@NonNull Context context, @NonNull UserAsset userAsset) {
        Debug.v("user: %d", userAsset.getId());
        // Only an exact, case-sensitive match of this name picks the tiers. Any other name, or
        // none, picks the subscription tiers.
        return "Tiered Pricing".equals(com.qualadex.android.model.App.getInstance(context).getPurchaseOrderTypeName())
                ? TIERS_UPGRADE : TIERED_SUBSCRIPTION;
    }
}
