package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PreferredPOConfig;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.ui.ContentSmartView;
import com.samskivert.mustache.Mustache;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment class that displays the preferred In-App Subscription screen for end users.
 */
public class SubscriptionPreferredFragment extends BaseUpgradeFragment {

    /**
     * SharedPreferences key format, filled with the user id, that marks a user for the interested user config
     */
    public static final String PREF_SHOW_PREFERRED_PO_INTERESTED_USER_CONFIG_USER_X = "pref_show_preferred_po_interested_user_config_%1$s";



    /**
     * Extra bundle key for a string resource naming the product var that holds the {@link PreferredPOConfig}
     */
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG_RES = "key_extra_preferred_po_config_res";
    /**
     * Extra bundle key for the {@link PreferredPOConfig}
     */
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG = "key_extra_preferred_po_config";
    /**
     * Extra bundle key that, when true, will use the onboarding upgrade screen config if one exists
     */
    public static final String KEY_EXTRA_PREFERRED_PO_ONBOARDING = "key_extra_preferred_po_onboarding";
    /**
     * Extra bundle key whose value replaces {{categoryItemCount}} within the {@link PreferredPOConfig} data
     */
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_ITEM_COUNT = "key_extra_preferred_po_config_category_item_count";
    /**
     * Extra bundle key whose value replaces {{categoryName}} within the {@link PreferredPOConfig} data
     */
    public static final String KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_NAME = "key_extra_preferred_po_config_category_name";



    /**
     * The analytics properties, initially built in onCreate and updated elsewhere
     */
    private final HashMap<String, String> mAnalyticsProperties = new HashMap<>();



    private UserAsset mUserAsset;
    private PurchaseOrderAsset mPurchaseOrder;

    private String mAlternateConfigString;
    @Nullable
    private PreferredPOConfig mPreferredPOConfig;

    private TextView mTitleView;
    private TextView mFooterView;

    private TextView mSubscriptionDetails;
    private TextView mBillingDescription;

    private Button mStartButton;



    private String compileText(@NonNull Mustache.Compiler compiler, @NonNull Map<String, String> variables, String template) {
        // If we don't have a template just return null
        if (template == null) return null;
        return compiler.compile(template).execute(variables);
    }

    @Nullable
    private PreferredPOConfig getPreferredPOConfig(@Nullable String config) {
        return new Gson().fromJson(config, PreferredPOConfig.class);
    }

    @Nullable
    private PreferredPOConfig getPreferredPOConfig(@StringRes int res) {
        // Load the config json from the product var named by the string resource
        final String config = AssetHelper.loadProductVar(activityContext, getString(res), null);
        return getPreferredPOConfig(config);
    }

    // Whether this screen was opened as the onboarding upgrade screen
    private boolean isOnboardingUpgradeScreen() {
        return navigationItemAsset.getExtraBundle().getBoolean(KEY_EXTRA_PREFERRED_PO_ONBOARDING);
    }



    public static SubscriptionPreferredFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset,
                                                            @NonNull PurchaseOrderAsset purchaseOrder) {
        Debug.v();
        Bundle args = new Bundle();
        args.putParcelable("key_navigation_item_asset", navigationItemAsset);
        args.putParcelable("args_purchase_order", purchaseOrder);
        SubscriptionPreferredFragment fragment = new SubscriptionPreferredFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupConfig() {
        Debug.v();
        // Always check to see if one has been passed when creating this instance
        if (mAlternateConfigString != null) {
            // The alternate config replaces every other source; a JSON string that parses to null
            // still falls through to the empty config below, not to the default product var.
            mPreferredPOConfig = getPreferredPOConfig(mAlternateConfigString);
        } else {
            // See if we have any config that is specifically targeted
            // for this particular user causing an override of basically anything below
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activityContext);
            // The flag is per user, so the key embeds the active user's id, for example user 42
            // gives pref_show_preferred_po_interested_user_config_42.
            final String pref = String.format(PREF_SHOW_PREFERRED_PO_INTERESTED_USER_CONFIG_USER_X, UserHelper.getActiveUser(activityContext));
            if (sharedPreferences.getBoolean(pref, false)) {
                // The interested user config wins over a contextual config passed in the bundle,
                // because the bundle is only read while mPreferredPOConfig is still null.
                mPreferredPOConfig = getPreferredPOConfig(R.string.preferred_po_via_interested_user);
                // Remove this entry as it is no longer being used moving forward
                sharedPreferences.edit().remove(pref).apply();
            }
            // If we don't already have anything then continue
            if (mPreferredPOConfig == null) {
                // Then look up any navigationItemAsset bundle extras
                // Used when we are sending the user to a specifically trigger upgrade screen
                final int res = navigationItemAsset.getExtraBundle().getInt(KEY_EXTRA_PREFERRED_PO_CONFIG_RES);
                // Zero is what getInt returns when the key is absent, so it means no contextual
                // config was requested.
                if (res != 0) {
                    mPreferredPOConfig = getPreferredPOConfig(res);
                    // The contextual analytics value is only recorded when the product var
                    // actually parsed, so a missing var does not mislabel the screen.
                    if (mPreferredPOConfig != null) {
                        // We have found one so set the analytics value as [Contextual Upgrade Screen]
                        mAnalyticsProperties.put(getString(R.string.property_upgrade_screen_version), getString(R.string.value_contextual_upgrade_screen));
                    }
                }
            }
            // If everything else has failed to provide us with something
            // Then default to the default config
            if (mPreferredPOConfig == null) {
                mPreferredPOConfig = getPreferredPOConfig(R.string.preferred_po_default);
            }
        }
        // If we have nothing then lets ensure we default to empty data
        if (mPreferredPOConfig == null) {
            // From here on mPreferredPOConfig is never null, which onViewCreated and
            // setupUIWithSubscriptionDetails rely on.
            mPreferredPOConfig = new PreferredPOConfig();
        }
        // Default values for the title/footer/button of the config object
        final String defaultTitle = getString(mPurchaseOrder.isOneTimeSub() ? R.string.get_started : R.string.become_a_member);
        // one time subscriptions have no default footer
        final String defaultFooter = mPurchaseOrder.isOneTimeSub() ? null : getString(R.string.renews_automatically_cancel_anytime);
        // will be adjusted within setupUIWithSubscriptionDetails depending on if a trial is currently available
        final String defaultButton = getString(mPurchaseOrder.isOneTimeSub() ? R.string.buy_now : R.string.become_a_member);
        // By this point we have something set within mPreferredPOConfig
        // We need to run it through Mustache at this point, we can worry about removing the trial text when needed
        final Mustache.Compiler compiler = Mustache.compiler().escapeHTML(false).defaultValue("");
        final Map<String, String> variables = new HashMap<>();
        // A missing count becomes "0" in the text, not an empty string, because getInt defaults to
        // zero.
        variables.put("categoryItemCount", String.valueOf(navigationItemAsset.getExtraBundle().getInt(KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_ITEM_COUNT)));
        // A missing name is stored as null; the compiler's defaultValue("") is what keeps it from
        // breaking the template.
        variables.put("categoryName", navigationItemAsset.getExtraBundle().getString(KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_NAME));
        // Use the configured values run through Mustache if set, otherwise
        // default to our decided values above
        mPreferredPOConfig.titleText = mPreferredPOConfig.titleText != null ? compileText(compiler, variables, mPreferredPOConfig.titleText) : defaultTitle;
        mPreferredPOConfig.titleTextNoTrial = mPreferredPOConfig.titleTextNoTrial != null ? compileText(compiler, variables, mPreferredPOConfig.titleTextNoTrial) : defaultTitle;
        mPreferredPOConfig.footerText = mPreferredPOConfig.footerText != null ? compileText(compiler, variables, mPreferredPOConfig.footerText) : defaultFooter;
        mPreferredPOConfig.footerTextNoTrial = mPreferredPOConfig.footerTextNoTrial != null ? compileText(compiler, variables, mPreferredPOConfig.footerTextNoTrial) : defaultFooter;
        // The description and the trial button text have no default; they stay null when unset so
        // later checks can tell "unset" from configured.
        mPreferredPOConfig.description = compileText(compiler, variables, mPreferredPOConfig.description);
        mPreferredPOConfig.buttonText = mPreferredPOConfig.buttonText != null ? compileText(compiler, variables, mPreferredPOConfig.buttonText) : defaultButton;
        mPreferredPOConfig.buttonTextTrial = compileText(compiler, variables, mPreferredPOConfig.buttonTextTrial);
        Debug.v("mPreferredPOConfig: %s", mPreferredPOConfig);
    }

    private void setupUIWithSubscriptionDetails(@NonNull SubscriptionHelper.Details subscriptionDetails) {
        Debug.v("details: %s", subscriptionDetails);
        // Start with the default values from the config object
        String mainTitle = mPreferredPOConfig.titleText;
        String mainFooter = mPreferredPOConfig.footerText;
        // Check if we were not able to retrieve price data from the store for this subscription
        if (subscriptionDetails.basePlanPricingPhase == null) {
            // Basically just put disabled/not available instead
            mStartButton.setText(getString(R.string.not_available));
        } else {
            // Without a trial the NoTrial variants are used, and they fall back to the same
            // defaults as the trial ones.
            if (subscriptionDetails.trialPricingPhase == null) {
                mainTitle = mPreferredPOConfig.titleTextNoTrial;
                mainFooter = mPreferredPOConfig.footerTextNoTrial;
            }
            Debug.v("footerText: %s", mainFooter);
            // With an alternate config the footer text followed by a space leads the purchase details
            String purchaseDetails = (mAlternateConfigString != null && !TextUtils.isEmpty(mainFooter)) ? mainFooter + " " : "";
            String mainButtonText = mPreferredPOConfig.buttonText;
            // If we have an intro pricing phase info get that set now
            if (subscriptionDetails.introPricingPhase != null) {
                // Intro pricing replaces the text outright, so any footer prefix from above is
                // dropped in this branch.
                purchaseDetails = SubscriptionHelper.getSubscriptionIntroPeriodText(activityContext, subscriptionDetails, false);
            } else if (subscriptionDetails.trialPricingPhase != null) {
                // trial period is present so update the text to say as such
                purchaseDetails += SubscriptionHelper.getSubscriptionTrialPeriodText(activityContext, subscriptionDetails, mAlternateConfigString != null);
                // At this point we can check the config object to see if we have a trial button text
                // or just use the default trial text
                mainButtonText = mPreferredPOConfig.buttonTextTrial != null ? mPreferredPOConfig.buttonTextTrial : activityContext.getString(R.string.start_free_x_day_trial, SubscriptionHelper.getTrialDays(subscriptionDetails.trialPricingPhase));
                // This overwrites the "purchase" screen type set in onCreate, so the events fired
                // after this carry the trial type.
                mAnalyticsProperties.put(getString(R.string.property_screen_type), getString(R.string.value_trial));
            } else if (SubscriptionHelper.isNonRenewingSubscription(subscriptionDetails.basePlanPricingPhase)) {
                // Not a trial so check if we have something special with non renewing POs
                String formattedBillingCycle = SubscriptionHelper.getSubscriptionPeriod(activityContext, subscriptionDetails.basePlanPricingPhase, true);
                // When no period can be formatted nothing is appended, leaving only the optional
                // footer prefix.
                if (formattedBillingCycle != null) {
                    purchaseDetails += getString(mAlternateConfigString != null ? R.string.non_renewing_price_alt : R.string.non_renewing_price, subscriptionDetails.basePlanPricingPhase.getFormattedPrice(), formattedBillingCycle);
                }
            } else {
                // We are not in a free trial so no special text needed
                String formattedBillingCycle = SubscriptionHelper.getSubscriptionPeriod(activityContext, subscriptionDetails.basePlanPricingPhase, false);
                purchaseDetails += getString(mAlternateConfigString != null ? R.string.start_your_membership_just_x_per_y_alt : R.string.start_your_membership_just_x_per_y, subscriptionDetails.basePlanPricingPhase.getFormattedPrice(), formattedBillingCycle);
            }
            mSubscriptionDetails.setText(Html.fromHtml(purchaseDetails, Html.FROM_HTML_MODE_LEGACY));
            // Handle setting up the subscription description & billing cycle info
            if (mPurchaseOrder.isOneTimeSub()) {
                mBillingDescription.setText(R.string.one_time_payment_subscription);
            } else {
                SubscriptionHelper.setRenewingBillingDescription(activityContext, mBillingDescription, subscriptionDetails);
            }
            // By this point we should have a set of values to update the start button text with
            mStartButton.setText(mainButtonText);
            // The button stays disabled from onViewCreated until a base plan price exists; the not
            // available branch never enables it.
            mStartButton.setEnabled(true);
            // Update the main title
            mTitleView.setText(mainTitle);
            // The footer might not be used by this screen
            if (mFooterView != null) {
                // We might not have a footer to show in which case just hide the view
                if (TextUtils.isEmpty(mainFooter)) {
                    mFooterView.setVisibility(View.GONE);
                } else {
                    mFooterView.setVisibility(View.VISIBLE);
                    mFooterView.setText(Html.fromHtml(mainFooter, Html.FROM_HTML_MODE_LEGACY));
                }
            }
        }
    }



    @Override
    public String getPurchaseOrderTypeName() {
        return "Subscription";
    }

// View.OnClickListener

    @Override
    public void onClick(View v) {
        Debug.v(v.getId());
        final int id = v.getId();
        if (id == R.id.start_btn) {
            // The user chose to start the subscription
            navigationItemAsset.getExtraBundle().putString(getString(R.string.property_purchase_screen), getString(R.string.value_preferred));
            // The purchase screen value is put into the bundle before the buy call, so that call
            // can see which screen started it.
            onBuyButtonClick(mPurchaseOrder, SubscriptionHelper.getCurrentlySubscribedPurchaseOrder(activityContext));
            Analytics.trackEvent(getString(R.string.event_selected_start_subscription), mAnalyticsProperties);
        } else if (id == R.id.more_options) {
            final UserAsset userAsset = AssetHelper.loadUser(activityContext, UserHelper.getActiveUser(activityContext));
            // Navigation only happens when an active user can be loaded; otherwise the tap does
            // nothing.
            if (null != userAsset) {
                // Set the analytics info and then update navigationItemAsset about where next to take the user
                navigationItemAsset.getExtraBundle().putString(getString(R.string.property_purchase_screen), getString(R.string.value_more_options));
                navigationItemAsset.setNavigationDestination(FragmentFactory.getNavigationBaseUpgradeFragmentDestination(activityContext, userAsset));
                FragmentFactory.setFragment((Activity)activityContext, navigationItemAsset);
                Analytics.trackEvent(getString(R.string.event_viewed_membership_options), mAnalyticsProperties);
            }
        } else if (id == R.id.nrn_btn || id == R.id.btn_close) {
            // Not right now / close
            Analytics.trackEvent(getString(R.string.event_dismissed_preferred_subscription_screen), mAnalyticsProperties);
            // The dismiss event is tracked before the base class handles the close.
            super.onClick(v);
        } else {
            super.onClick(v);
        }
    }

// BaseFragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parse out data from our arguments
        final Bundle args = getArguments();
        if (args != null) {
            mPurchaseOrder = args.getParcelable("args_purchase_order");
            // Without a purchase order, onPurchaseInfoReady skips all UI setup and the button
            // stays disabled.
            if (mPurchaseOrder != null) {
                // Track this purchase order in our purchaseOrderAssets instance var
                mPurchaseOrderAssets.add(mPurchaseOrder);
                mAnalyticsProperties.put(getString(R.string.property_purchase_order_id), String.valueOf(mPurchaseOrder.getId()));
                mAnalyticsProperties.put(getString(R.string.property_purchase_order_name), mPurchaseOrder.getName());
            }
        }
        // Now set the screen type, a trial will overwrite this later on
        mAnalyticsProperties.put(getString(R.string.property_screen_type), getString(R.string.value_purchase));
        // Add in all the custom properties from the bundle extras
        Utils.addBundleExtras(navigationItemAsset, mAnalyticsProperties);
        mUserAsset = AssetHelper.loadUser(activityContext, UserHelper.getActiveUser(activityContext));
        // Now check what the user's current upgrade status is
        UserHelper.UpgradeStatus upgradeStatus = UserHelper.getUpgradeStatus(activityContext);
        // Check if the current upgrade status is trial active
        if (UserHelper.UpgradeStatus.Status.TRIAL_ACTIVE.equals(upgradeStatus.status)) {
            // Calculate the difference from when the trial expires and what the current date is at
            long timeLeft = upgradeStatus.highestTrialActivePurchaseOrder.getPurchaseReceipt().getExpiresAt() - System.currentTimeMillis();
            // Set the time left until expired
            mAnalyticsProperties.put(getString(R.string.property_time_left_in_trial), String.valueOf(timeLeft));
        }
        // See if this is the Onboarding Upgrade Screen and if so load its alternate config
        if (isOnboardingUpgradeScreen()) {
            // Loaded before setupConfig, which checks this string first.
            mAlternateConfigString = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.onboarding_upgrade_screen), null);
        }
        Debug.v("alternateConfig: %s", mAlternateConfigString);
        // Run the config calculations
        setupConfig();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_subscription_preferred, container, false);
        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.v();
    }

    @Override
    public void onPurchaseInfoReady() {
        Debug.v();
        // Price data may arrive after the fragment is detached, so the UI is only touched while it
        // is added.
        if (isAdded()) {
            if (mPurchaseOrder != null) {
                SubscriptionHelper.Details subscriptionDetails = new SubscriptionHelper.Details(mPurchaseOrder.getProductDetails());
                setupUIWithSubscriptionDetails(subscriptionDetails);

                if (isOnboardingUpgradeScreen()) {
                    Analytics.trackEvent(activityContext.getString(R.string.event_viewed_onboarding_upgrade_screen), mAnalyticsProperties);
                } else {
                    // Finally we can track this view of the preferred screen
                    Analytics.trackEvent(activityContext.getString(R.string.event_viewed_preferred_subscription_screen), mAnalyticsProperties);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.v();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        Debug.v();
        view.findViewById(R.id.btn_close).setOnClickListener(this);

        // Handle subscription text updates
        mTitleView = view.findViewById(R.id.title);

        // This may not be present in the layout
        mFooterView = view.findViewById(R.id.recurring_billing);

        mSubscriptionDetails = view.findViewById(R.id.subscription_details);

        final ImageView attachmentImage = view.findViewById(R.id.attachment_image);
        // An attachment id of zero means no image is configured.
        if ((null != attachmentImage) && (0 != mPreferredPOConfig.attachmentId)) {
            attachmentImage.setImageDrawable(null);
            final AttachmentAsset attachment = AssetHelper.loadAttachment(activityContext, mPreferredPOConfig.attachmentId);
            String attachmentUrl = null;
            if (null != attachment) {
                // Not implementing srcSet here so pass in 1 and get src back
                attachmentUrl = Utils.getImagePreviewUrl(activityContext, attachment, 1);
            }
            // Always clear before trying to load
            Glide.with(activityContext).clear(attachmentImage);
            if (!TextUtils.isEmpty(attachmentUrl)) {
                // load it
                Glide.with(activityContext).load(attachmentUrl).into(attachmentImage);
            }
        }

        // Use the POC to populate the detailed info
        final ContentSmartView purchaseOrderDetails = view.findViewById(R.id.purchase_order_details);
        if (purchaseOrderDetails != null) {
            // The details view is only shown when a description exists; otherwise its layout
            // visibility is left as is.
            if (!TextUtils.isEmpty(mPreferredPOConfig.description)) {
                purchaseOrderDetails.setContent(null, mPreferredPOConfig.description);
                purchaseOrderDetails.setVisibility(View.VISIBLE);
            }
        }

        // Hook up the purchase button, leave disabled until we have loaded Google Play price data
        mStartButton = view.findViewById(R.id.start_btn);
        mStartButton.setEnabled(false);
        mStartButton.setOnClickListener(this);

        mBillingDescription = view.findViewById(R.id.billing_description);

        // Hook up the not right now button
        final View notRightNow = view.findViewById(R.id.nrn_btn);
        notRightNow.setOnClickListener(this);

        // Hook up the more options button
        final View moreOptions = view.findViewById(R.id.more_options);
        moreOptions.setOnClickListener(this);

        // Now depending on what version we are rendering we need to hide the opposite button
        if (mAlternateConfigString != null) {
            // hide the more_options button when using the alternate config
            moreOptions.setVisibility(View.GONE);
        } else {
            notRightNow.setVisibility(View.GONE);
        }

        // Setup Restore/Terms/Redeem view links
        setupLegalViews();

        // Load up the Google Play pricing data if we have a ready Billing Client to use
        if (mBillingClient.isReady()) {
            // Get product information from the Google Play store to display on the screen
            getProductInfos();
        }
    }

}
