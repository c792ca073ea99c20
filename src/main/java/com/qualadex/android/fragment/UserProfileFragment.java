/*
 * Builds the user profile screen as a vertical stack of ProfileSection views, and rebuilds that
 * whole stack from scratch in updateViews whenever the data behind it changes. updateViews reloads
 * the user and the upgrade status, then calls the create* builders in a fixed order. Each builder
 * returns a section, or null when it has nothing to show, and wires its rows' tap, info and switch
 * callbacks to dialogs, navigation, network requests and analytics. Rebuilds are triggered by
 * onResume, by a ContentObserver on the user and profile-state URIs, by the catalog view model and
 * by a local sync-completed broadcast; the observer and receiver are registered only between
 * onResume and onPause. Profile picture changes go through an activity-result launcher registered
 * in onCreate and are uploaded on a one-off background executor, which posts the view refresh back
 * through handler.
 */
package com.qualadex.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.apptimize.Apptimize;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.qualadex.android.ApptimizeHelper;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.DiscussionHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.HapticFeedbackHelper;
import com.qualadex.android.R;
import com.qualadex.android.StudyGoalHelper;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.assistant.Assistant;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.dialog.DatePickerDialog;
import com.qualadex.android.dialog.LoadingDialogFragment;
import com.qualadex.android.dialog.PhoneNumberDialog;
import com.qualadex.android.dialog.ShareFreeTrialDialog;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.CatalogSectionAsset;
import com.qualadex.android.model.ClassificationAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserProfileConfigurationAsset;
import com.qualadex.android.model.UserProfileStateEntry;
import com.qualadex.android.model.user.UserPhone;
import com.qualadex.android.network.AssetData;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.network.Response;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.sync.SyncUtils;
import com.qualadex.android.ui.ProfileSection;
import com.qualadex.android.ui.ProfileSectionCustomViewItem;
import com.qualadex.android.ui.ProfileSectionDefaultItem;
import com.qualadex.android.viewmodel.CatalogSectionsViewModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.text.WordUtils;

/**
 * User Profile tab
 */

public class UserProfileFragment extends BaseFragment {

    // member variables
    private ActivityResultLauncher<Intent> mActivityResultLauncher;
    /**
     * True while a content sync is running. It is set in onCreate from SyncUtils and again in
     * syncProgress, and it is cleared only by syncContentCompleted. createSettingsSection reads
     * it, so the sync row keeps its progress bar when the profile is rebuilt during a sync.
     */
    private boolean bIsSyncing = false;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Null until the catalog view model first delivers data. createCatalogSection returns null
     * while this is null, so the catalog section appears only after that first delivery.
     */
    private ArrayList<CatalogSectionAsset> mCatalogSectionAssets;
    private CatalogSectionsViewModel mCatalogSectionsViewModel;
    /**
     * Recomputed at the start of every updateViews. The plan, share and upgrade-status sections
     * read it, and so does the manage-subscription tap handler at the moment it is tapped.
     */
    private UserHelper.UpgradeStatus mUpgradeStatus;
    /**
     * Reloaded from storage at the start of every updateViews, so any value stored here earlier is
     * replaced on each rebuild. processApiResponse and updatePhoneNumber also write to it.
     */
    private UserAsset mUserAsset;

    // Listen for data changes.
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any change under the two URIs registered in onResume rebuilds the entire profile;
            // descendants are included because they are registered with notifyForDescendants true.
            // new Handler() takes the looper of the thread that constructs the fragment, so
            // onChange is delivered on that thread.
            Debug.v("User data changed (selfChange: %b, uri: %s)", selfChange, uri);
            updateViews();
        }
    };

    /**
     * Adds one journey row for each entry whose key is non-null and not yet in uniqueKeys, and
     * appends every key it adds to uniqueKeys. The caller shares that list across all sections, so
     * a key shown once is never shown again. Example: entries with keys [a, b, a] and uniqueKeys
     * [a] add only b and return true; a list whose keys are all already present returns false and
     * leaves the section empty.
     */
    private boolean addUniqueSectionItems(@NonNull ProfileSection section,
                                          @NonNull ArrayList<UserProfileStateEntry> userProfileStateEntries,
                                          @NonNull ArrayList<String> uniqueKeys,
                                          boolean currentClassification) {
        boolean added = false;
        for (UserProfileStateEntry userProfileStateEntry : userProfileStateEntries) {
            String key = userProfileStateEntry.getKey();
            if (key != null && !uniqueKeys.contains(key)) {
                section.addItem(createJourneyItem(userProfileStateEntry, currentClassification));
                uniqueKeys.add(key);
                added = true;
            }
        }
        return added;
    }

    /**
     * Asks UserUtils to start a password change for the current user. The callbacks run later, so
     * each one first checks that the activity still exists and is not finishing before it touches
     * any UI.
     */
    private void changePassword() {
        Debug.v();

        Analytics.trackEvent(getString(R.string.event_change_password));

        NetworkClient.Callback callback = new NetworkClient.Callback() {
            @Override
            public void failed(Response response) {
                Debug.v(response.getStatus());

                // Skip when the activity is no longer available.
                if (activityContext == null || ((Activity) activityContext).isFinishing()) {
                    return;
                }

                // On failure a snackbar appears only when the response carries a non-empty
                // message; with an empty or null message the failure produces no UI.
                String message = response.getMessage();
                if (!TextUtils.isEmpty(message)) {
                    Snackbar.make(mainView, message, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void success(Response response) {
                Debug.v();

                // Skip when the activity is no longer available.
                if (activityContext == null || ((Activity) activityContext).isFinishing()) {
                    return;
                }

                // On success the profile is replaced, through setFragment, by a navigation item
                // for the user_account destination whose extra bundle carries a key_user_action
                // integer.
                NavigationItemAsset item = new NavigationItemAsset();
                item.setNavigationDestination("user_account");
                item.getExtraBundle().putInt("key_user_action", 104);
                setFragment(item);
            }

        };

        UserUtils.changePassword(activityContext, mUserAsset, callback);
    }

    @NonNull
    private View createABTestingSection() {
        // Lists every variant that Apptimize.getVariants reports as a row whose tap opens a dialog
        // to force or clear that variant, followed by a clear-all row. When getVariants returns
        // null, the section is returned with only its title. updateViews adds this section only
        // for testers.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_ab_testing));

        // Build test buttons.
        Map<Long, Map<String, Object>> map = Apptimize.getVariants();
        if (map != null) {
            for (Map.Entry<Long, Map<String, Object>> entry : map.entrySet()) {
                // Each value must be a map with experiment and variant names.
                Map<String, Object> variant = entry.getValue();
                // The map key identifies the variant and is captured by the dialog lambdas, so
                // each row forces or clears only its own variant.
                Long key = entry.getKey();
                String testEntry = getString(R.string.ab_testing_test_entry, variant.get("experimentName"), variant.get("variantName"));
                ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
                item.setText(testEntry);
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                        // no-op
                    }

                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                        Debug.v();

                        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
                        builder.setTitle(testEntry)
                                .setPositiveButton(R.string.ab_testing_button_force, (dialog, which) -> {
                                    Debug.v("Force test");
                                    Apptimize.forceVariant(key);
                                    Toast.makeText(activityContext, getString(R.string.ab_testing_test_done_force, testEntry), Toast.LENGTH_SHORT).show();
                                })
                                .setNegativeButton(R.string.ab_testing_button_clear, (dialog, which) -> {
                                    Debug.v("Clear test");
                                    Apptimize.clearForcedVariant(key);
                                    Toast.makeText(activityContext, getString(R.string.ab_testing_test_done_clear, testEntry), Toast.LENGTH_SHORT).show();
                                });
                        builder.create().show();
                    }

                    @Override
                    public void onSwitchSelected(boolean selected) {
                        Debug.v();
                        // no-op
                    }
                }, true, true, false);
                section.addItem(item);
            }

            // Build clear button.
            ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
            item.setText(getString(R.string.ab_testing_button_clear_all));
            item.setCustomColor(R.color.floater_text_two);
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();
                    Apptimize.clearAllForcedVariants();
                    Toast.makeText(activityContext, getString(R.string.ab_testing_test_done_clear_all), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, true, true, false);
            section.addItem(item);
        }
        return section;
    }

    @NonNull
    private View createAccountSection() {
        // Always returns a section. It holds the first name when present, the email as a read-only
        // row with an info dialog, a password row for accounts without external or admin login
        // tokens, and an optional phone row controlled by a product variable.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_account));

        // first name
        String firstName = mUserAsset.getFirstName();
        // A null or empty first name is skipped rather than shown as a blank row.
        if (!TextUtils.isEmpty(firstName)) {
            ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
            item.setText(firstName);
            section.addItem(item);
        }

        // email address
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(mUserAsset.getEmail());
        item.setCustomColor(R.color.text_tertiary_70_transparent);
        // Tapping the email row does nothing; only the info action opens a dialog. That dialog
        // names the product email, or a fallback string resource when the product email is empty.
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();

                String productEmail = App.getInstance(activityContext).getProductEmail();
                if (TextUtils.isEmpty(productEmail)) {
                    productEmail = activityContext.getString(R.string.user_profile_account_email_dialog_message_email);
                }

                CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
                builder.setTitle(R.string.user_profile_account_email_dialog_title)
                        .setSubTitle(activityContext.getString(R.string.user_profile_account_email_dialog_message_text_x, productEmail))
                        .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v();
                // no-op
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, false, false, true);
        section.addItem(item);

        // change password
        if (TextUtils.isEmpty(mUserAsset.getGoogleAuthenticationToken()) &&
                TextUtils.isEmpty(mUserAsset.getFacebookAuthenticationToken()) &&
                TextUtils.isEmpty(mUserAsset.getAdminLoginToken())) {
            // Reached only when the two external login tokens and the admin login token are all
            // empty; any one of them being set hides the password row.
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(getString(R.string.user_profile_password));
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();
                    changePassword();
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, true, true, false);
            section.addItem(item);
        }

        // phone number
        boolean showPhoneNumber = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.show_phone_number), false);
        // The phone row stays hidden unless the show_phone_number product variable is true,
        // because the default passed to loadProductVar is false.
        Debug.v("showPhoneNumber: %b", showPhoneNumber);
        if (showPhoneNumber) {
            item = new ProfileSectionDefaultItem(activityContext);
            // An empty stored phone fills the label with an empty string. Otherwise
            // PhoneNumberUtils formats the number using the device's default locale country, so
            // the same stored digits may be grouped differently on devices set to different
            // countries.
            item.setText(getString(R.string.user_profile_phone,
                            TextUtils.isEmpty(mUserAsset.getPhone())
                                    ? ""
                                    : PhoneNumberUtils.formatNumber(mUserAsset.getPhone(), Locale.getDefault().getCountry())));
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
                    builder.setTitle(R.string.user_profile_account_phone_dialog_title)
                            .setSubTitle(R.string.user_profile_account_phone_dialog_message)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();

                    // A tap opens the phone dialog, and the info action only explains the field.
                    // Any change is applied through the dialog's listener in updatePhoneNumber.
                    updatePhoneNumber();
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, true, false, true);

            section.addItem(item);
        }
        return section;
    }

    @Nullable
    private View createCatalogSection() {
        // Returns null before catalog data arrives and when no page qualifies. A page qualifies
        // when purchase is enabled and it has either a paid receipt expiry of any value, or a free
        // receipt expiry that is 0 or later than now.
        Debug.v();

        if (mCatalogSectionAssets == null) {
            return null;
        }

        // list of items
        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.catalog_user_profile));
        section.setContentDescription(getString(R.string.catalog_user_profile));

        // Add all the active non-free catalogs.
        ArrayList<CatalogPageAsset> catalogPages = new ArrayList<>();
        // The clock is read once, so every page in this pass is compared against the same instant.
        long currentTimeMillis = System.currentTimeMillis();
        for (CatalogSectionAsset catalogSection : mCatalogSectionAssets) {
            for (CatalogPageAsset catalogPage : catalogSection.getCatalogPageAssets()) {
                Debug.v("sectionId: %d catalogPageId: %d, purchaseEnabled: %b, paid: %s, free: %s, title: %s",
                        catalogSection.getId(),
                        catalogPage.getId(),
                        catalogPage.getPurchaseEnabled(),
                        catalogPage.getPurchaseReceiptExpiresAtPaid(),
                        catalogPage.getPurchaseReceiptExpiresAtFree(),
                        catalogPage.getTitle());
                // List.contains relies on CatalogPageAsset equality, so a page that appears in
                // several catalog sections yields a single row, in the order it was first met.
                if (!catalogPages.contains(catalogPage)) {
                    // Worked cases with now = 1000: a paid expiry of 500 qualifies, because a paid
                    // expiry only needs to be non-null; a free expiry of 0 qualifies; a free
                    // expiry of 2000 qualifies; a free expiry of 500 with no paid expiry does not;
                    // a page with purchase disabled never qualifies.
                    if (catalogPage.getPurchaseEnabled() &&
                            (catalogPage.getPurchaseReceiptExpiresAtPaid() != null ||
                                    (catalogPage.getPurchaseReceiptExpiresAtFree() != null &&
                                            (catalogPage.getPurchaseReceiptExpiresAtFree() == 0 ||
                                                    catalogPage.getPurchaseReceiptExpiresAtFree() > currentTimeMillis)))) {
                        catalogPages.add(catalogPage);
                    }
                }
            }
        }

        for (CatalogPageAsset catalogPageAsset : catalogPages) {
            ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
            item.setText(catalogPageAsset.getTitle());
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();

                    // A tap replaces R.id.container with the catalog detail for this page and
                    // pushes the transaction on the back stack under the class's simple name, so
                    // Back returns to the profile. commitAllowingStateLoss avoids the exception a
                    // plain commit throws when the tap lands after the state has been saved.
                    String tag = UserProfileCatalogFragment.class.getSimpleName();
                    getParentFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, UserProfileCatalogFragment.newInstance(navigationItemAsset, catalogPageAsset, mUserAsset), tag)
                            .addToBackStack(tag)
                            .commitAllowingStateLoss();
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, true, true, false);

            section.addItem(item);
        }
        // A section with only its title counts as empty and becomes null, so updateViews adds
        // nothing.
        return section.hasItems() ? section : null;
    }

    /**
     * Always has two rows. Contact-us builds and starts a support email intent from the hosting
     * activity, and FAQ opens a URL in a custom tab.
     */
    private ProfileSection createCustomerSuccessSection() {
        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_customer_success));

        // Add contact us item.
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.contact_us));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v("Open support email");
                new Utils.SupportEmailIntentBuilder((Activity) activityContext).startIntent();
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, true, true, false);
        section.addItem(item);

        // Add help FAQ item.
        String faqUrl = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.faq_support_url), "http://short.example/support");
        // faqUrl comes from the faq_support_url product variable, with a built-in default, and is
        // resolved when the section is built rather than on tap, so a changed variable takes
        // effect only after the next rebuild.
        item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.faq));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v("Open external link to Help page");
                Utils.openUrlInCustomTabs(activityContext, faqUrl, getString(R.string.value_profile));
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, true, true, false);
        section.addItem(item);
        return section;
    }

    @NonNull
    private View createDiscussionSection() {
        // A single untitled row whose tap hands a discussions navigation item to FragmentFactory,
        // which resolves the destination for the hosting activity.
        Debug.v("discussions section");

        ProfileSection section = new ProfileSection(activityContext);
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.discussions));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                navigationItemAsset.setNavigationDestination("discussions");
                FragmentFactory.setFragment((Activity) activityContext, navigationItemAsset);
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, true, true, false);
        section.addItem(item);
        return section;
    }

    /**
     * Builds one journey row. Date values show a formatted date and, only for the current
     * classification, open a date picker on tap. Status values show a formatted status and are
     * read-only. Values of any other kind get no description and no tap handler.
     */
    private ProfileSectionDefaultItem createJourneyItem(@NonNull final UserProfileStateEntry userProfileStateEntry, boolean currentClassification) {

        Debug.v("currentClassification: %b, userProfileStateEntry: %s", currentClassification, userProfileStateEntry);

        // entry
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);

        // label
        String displayName = userProfileStateEntry.getDisplayName();
        Debug.v("displayName: %s", displayName);
        if (TextUtils.isEmpty(displayName)) {
            String key = userProfileStateEntry.getKey();
            Debug.v("key: %s", key);
            // Falls back to a label built from the key: underscores become spaces and WordUtils
            // capitalizes each word, so exam_date becomes Exam Date. A null key leaves the label
            // null.
            displayName = (key == null) ? key : WordUtils.capitalize(key.replaceAll("_", " "));
        }
        item.setText(displayName);

        // description
        if (userProfileStateEntry.isValueDate()) {
            Debug.v("Value is date");
            item.setDescription(userProfileStateEntry.getFormattedDateValueForUserDisplay());

            // date picker
            if (currentClassification) {
                // Only entries of the user's current classification get a tap handler, so date
                // rows listed under other classifications are display-only.
                item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                    @Override
                    public void onInfoSelected() {
                        Debug.v();
                        // no-op
                    }

                    @Override
                    public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                        Debug.v();

                        DatePickerDialog dialog = new DatePickerDialog(activityContext);
                        Calendar cal = userProfileStateEntry.getValueAsCalenderDate();
                        // The picker is prefilled from the stored value through the Calendar
                        // fields, so it opens on the date currently saved.
                        dialog.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        dialog.setOnSubmitListener((dialogInterface, which) -> {
                            Debug.v();
                            // A fresh Calendar starts at the current moment and only its year,
                            // month and day are overwritten, so the time-of-day fields keep the
                            // current time.
                            Calendar selectedDate = Calendar.getInstance();
                            selectedDate.set(dialog.getYear(), dialog.getMonth(), dialog.getDayOfMonth());
                            String apiDate = userProfileStateEntry.getFormattedDateForApi(selectedDate);
                            Debug.v("apiDate: %s", apiDate);
                            // The entry is updated in memory, flagged unsynced and persisted
                            // before the upload is requested, so the upload request is issued only
                            // after the new value has been stored.
                            userProfileStateEntry.setValue(apiDate);
                            userProfileStateEntry.setSynced(false);
                            AssetHelper.saveState(activityContext, userProfileStateEntry);
                            SyncUtils.uploadUserProfileStates(activityContext);
                            HashMap<String, String> properties = new HashMap<>();
                            properties.put(getString(R.string.property_date), apiDate);
                            // The analytics record carries both the API-formatted date and the
                            // entry key converted by Utils.convertToCamelcase with '_' as the
                            // separator.
                            properties.put(getString(R.string.property_date_type), Utils.convertToCamelcase(userProfileStateEntry.getKey(), '_'));
                            Analytics.trackEvent(getString(R.string.event_updated_journey_date), properties);
                        });
                        dialog.show();
                    }

                    @Override
                    public void onSwitchSelected(boolean selected) {
                        Debug.v();
                        // no-op
                    }
                }, true, false, false);
            }
        } else if (userProfileStateEntry.isValueStatus()) {
            Debug.v("Value is status");
            item.setDescription(userProfileStateEntry.getFormattedStatusValueForUserDisplay(activityContext, false));
        }

        return item;
    }

    @Nullable
    private View createJourneySectionClassification() {
        // Returns null when no classification asset loads for the user. Otherwise it returns a
        // titled section with one read-only row naming the classification, using the same
        // underscore-to-space capitalized fallback as journey rows, plus an info dialog.
        ProfileSection section = null;

        ClassificationAsset classificationAsset = AssetHelper.loadClassification(activityContext, mUserAsset);
        Debug.v("classificationAsset: %s", classificationAsset);
        if (classificationAsset != null) {

            // list of items
            section = new ProfileSection(activityContext);
            section.setTitle(getString(R.string.user_profile_journey));

            // classification
            ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
            String displayName = classificationAsset.getDisplayName();
            item.setText((TextUtils.isEmpty(displayName)) ? WordUtils.capitalize(classificationAsset.getName().replaceAll("_", " ")) : displayName);
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();

                    CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
                    builder.setTitle(R.string.user_profile_journey_dialog_title)
                            .setSubTitle(R.string.user_profile_journey_dialog_message)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    // no-op
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, false, false, true);
            section.addItem(item);
        }
        return section;
    }

    @NonNull
    private ArrayList<View> createJourneySectionDatesAndStatuses(@Nullable View classificationSection) {

        // Groups all stored profile-state entries by classification name, then turns each group
        // into a section in map order. The current classification is inserted first, so its
        // section comes first and claims shared keys before any other section. Entries of the
        // current classification are kept even with empty values; entries of other classifications
        // are kept only when they have a value.
        Debug.v();

        ArrayList<View> sections = new ArrayList<>();

        // get classification name
        String classification = mUserAsset.getClassification();
        Debug.v("classification: %s", classification);

        // order user profile state entries into sections
        Map<String, ArrayList<UserProfileStateEntry>> userProfileStateEntryMap = new LinkedHashMap<>();

        // set classification in first position
        ArrayList<UserProfileStateEntry> userProfileStateEntries = new ArrayList<>();
        // Inserting the current classification before the loop fixes its place at the head of the
        // LinkedHashMap's iteration order, even if its entries come after others in storage.
        userProfileStateEntryMap.put(classification, userProfileStateEntries);

        // get sections - this loops through all user entries
        ArrayList<UserProfileStateEntry> allUserProfileStateEntries = AssetHelper.loadUserProfileStateEntries(activityContext);
        for (UserProfileStateEntry userProfileStateEntry : allUserProfileStateEntries) {

            Debug.v("userProfileStateEntry: %s", userProfileStateEntry);

            // Objects.equals also matches a null classification name against a null current
            // classification without throwing.
            if (Objects.equals(classification, userProfileStateEntry.getClassificationName())) {
                userProfileStateEntryMap.get(classification).add(userProfileStateEntry);
            } else if (!TextUtils.isEmpty(userProfileStateEntry.getValue())) {
                // if there is no value, do not display the entry
                userProfileStateEntries = userProfileStateEntryMap.computeIfAbsent(userProfileStateEntry.getClassificationName(), s -> new ArrayList<>());
                // computeIfAbsent creates the list for each other classification the first time it
                // is met, so those sections follow the order in which their classifications first
                // appear in storage.
                userProfileStateEntries.add(userProfileStateEntry);
            }
        }

        // loop through each section
        // create a new section and section header
        // create an item for every date and status entry
        ArrayList<String> uniqueKeys = new ArrayList<>();
        // study_goal is seeded as already seen, so no journey section ever shows that key; the
        // separate study goal section covers it.
        uniqueKeys.add("study_goal");
        for (Map.Entry<String, ArrayList<UserProfileStateEntry>> entry : userProfileStateEntryMap.entrySet()) {
            userProfileStateEntries = entry.getValue();
            String key = entry.getKey();
            ProfileSection section = new ProfileSection(activityContext);
            // The content description is the classification name that this section groups, which
            // is the map key.
            section.setContentDescription(key);
            boolean currentClassification = Objects.equals(classification, key);

            // see if we need to add a section title
            if (currentClassification && classificationSection == null) {
                // The journey title goes on the current classification's section only when no
                // classification section was built, so the title is not shown twice.
                section.setTitle(getString(R.string.user_profile_journey));
            }

            // don't add a section if there are no unique entries added
            if (addUniqueSectionItems(section, userProfileStateEntries, uniqueKeys, currentClassification)) {
                sections.add(section);
            }
        }
        return sections;
    }

    @NonNull
    private View createLegalSection() {
        // Two fixed rows that open the terms and privacy pages in custom tabs, tagged with the
        // profile value string as their source.
        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_legal));

        // terms of service
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.terms_and_conditions));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Utils.openUrlInCustomTabs(activityContext, "https://vendor.example/eula", activityContext.getString(R.string.value_profile));
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                // no-op
            }
        }, true, true, false);
        section.addItem(item);

        // privacy policy
        item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.privacy_policy));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Utils.openUrlInCustomTabs(activityContext, "https://vendor.example/privacy", activityContext.getString(R.string.value_profile));
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                // no-op
            }
        }, true, true, false);
        section.addItem(item);

        return section;
    }

    /**
     * Tapping reads highestNonTrialExpiresAtPurchaseOrder from mUpgradeStatus at tap time, not at
     * build time, and opens the store's subscription management screen for that order's product
     * id. createPlanSection attaches this handler only when that order had an Android receipt.
     */
    private ProfileSectionDefaultItem.ItemNotification createManageSubscriptionItemNotification() {
        return new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                String googleProductId = mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder.getGoogleProductId();
                SubscriptionHelper.openManageSubscriptionScreen(activityContext, googleProductId);
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                // no-op
            }
        };
    }

    @Nullable
    private View createPlanSection() {
        // Returns null when nothing is set. The plan type comes from the app setting unless an
        // active, non-free, non-trial order exists, in which case that order's own type wins. Rows
        // are added in a fixed order: member-since, subtitle, change plan, action. Each row
        // appears only when its value was set by the matching type branch.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);

        ProfileSectionDefaultItem item;

        // Set default values.
        String subtitle = null;
        String actionText = null;
        ProfileSectionDefaultItem.ItemNotification actionNotification = null;
        ProfileSectionDefaultItem.ItemNotification subscriptionNotification = null;
        String memberSince = null;

        String purchaseOrderType = App.getInstance(activityContext).getPurchaseOrderTypeName();
        Debug.v("purchaseOrderType: %s", purchaseOrderType);

        // Get active purchase order type name.
        PurchaseOrderAsset purchaseOrderAsset = mUpgradeStatus.highestNonTrialActivePurchaseOrder;
        // Example: if the app type is Subscription and the active order is free, Subscription is
        // kept; a paid active order whose type is Tiered Pricing switches to the tiered branch.
        if (purchaseOrderAsset != null && !purchaseOrderAsset.isFree()) {
            purchaseOrderType = mUpgradeStatus.highestNonTrialActivePurchaseOrder.getPurchaseOrderTypeName();
            Debug.v("original purchaseOrderType: %s", purchaseOrderType);
        }

        // Specific type processing.
        if (purchaseOrderType == null) {
            // no-op
        } else if (purchaseOrderType.equals("Tiered Pricing")) {
            // The subtitle shows the active non-trial order's name, replaced by the trial text
            // naming the active trial order when one exists. With no active non-trial order there
            // is no subtitle, even if a trial is active. The unlock action appears only when the
            // status is UPGRADE_AVAILABLE.
            Debug.v();

            PurchaseOrderAsset highestNonTrial = mUpgradeStatus.highestNonTrialActivePurchaseOrder;
            if (highestNonTrial != null) {
                subtitle = highestNonTrial.getName();
                PurchaseOrderAsset highestTrialActivePurchaseOrder = mUpgradeStatus.highestTrialActivePurchaseOrder;
                if (highestTrialActivePurchaseOrder != null) {
                    subtitle = getString(R.string.x_trial, highestTrialActivePurchaseOrder.getName());
                }
            }
            if (UserHelper.UpgradeStatus.Status.UPGRADE_AVAILABLE.equals(mUpgradeStatus.status)) {
                actionText = getString(R.string.user_profile_unlock);
                actionNotification = createUpgradeScreenItemNotification();
            }
        } else if (purchaseOrderType.equals("Subscription")) {
            // This branch uses highestNonTrialExpiresAtPurchaseOrder, a different UpgradeStatus
            // field from the active order read above, and treats a non-free one as subscribed.
            Debug.v();

            PurchaseOrderAsset highestNonTrial = mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder;
            if (highestNonTrial != null && !highestNonTrial.isFree()) {
                Debug.v("subscribed");

                // subscribed
                PurchaseReceiptAsset purchaseReceipt = mUpgradeStatus.highestNonTrialExpiresAtPurchaseOrder.getPurchaseReceipt();
                if (purchaseReceipt != null) {

                    // When hide_profile_manage_subscription is true, the manage action, the
                    // change-plan row and the expiry subtitle are all suppressed, though
                    // member-since can still show.
                    boolean hideProfileManageSubscription = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.hide_profile_manage_subscription), false);
                    Debug.v("hideProfileManageSubscription: %b", hideProfileManageSubscription);
                    if (!hideProfileManageSubscription) {
                        String platform = purchaseReceipt.getPlatform();
                        Debug.v("platform: %s", platform);
                        // Android receipts get the manage action plus a change-plan row that opens
                        // the upgrade screen. Web-app receipts get the manage action only when a
                        // manage URL is configured. Receipts from any other platform get no action
                        // but still show the expiry subtitle.
                        if (getString(R.string.api_purchase_receipt_platform_android).equalsIgnoreCase(platform)) {
                            actionText = getString(R.string.user_profile_manage_subscription);
                            actionNotification = createManageSubscriptionItemNotification();
                            subscriptionNotification = createUpgradeScreenItemNotification();
                        } else if (getString(R.string.api_purchase_receipt_platform_web_app).equalsIgnoreCase(platform)) {
                            ProfileSectionDefaultItem.ItemNotification notification = createWebManageSubscriptionItemNotification();
                            if (notification != null) {
                                actionText = getString(R.string.user_profile_manage_subscription);
                                actionNotification = notification;
                            }
                        }

                        subtitle = SubscriptionHelper.getExpiresAtString(activityContext, purchaseReceipt);
                    }
                }
                if (mUpgradeStatus.firstPurchaseOrder != null) {
                    if (mUpgradeStatus.firstPurchaseOrder.getPurchaseReceipt() != null) {
                        boolean hideMemberSince = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.hide_profile_member_since), false);
                        Debug.v("hideMemberSince: %b", hideMemberSince);
                        if (!hideMemberSince) {
                            // purchasedAt goes straight into formatDateTime as milliseconds, with
                            // the month-day hidden and the year shown, so the text carries only
                            // the year of the first purchase. It is skipped when
                            // hide_profile_member_since is true.
                            memberSince = activityContext.getString(R.string.user_profile_member_since_x,
                                    DateUtils.formatDateTime(activityContext, mUpgradeStatus.firstPurchaseOrder.getPurchaseReceipt().getPurchasedAt(),
                                            DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
                        }
                    }
                }
            } else {
                Debug.v("start membership");

                // start membership
                boolean hideProfileUpgrade = AssetHelper.loadProductVar(activityContext, activityContext.getString(R.string.hide_profile_upgrade), false);
                Debug.v("hideProfileUpgrade: %b", hideProfileUpgrade);
                if (!hideProfileUpgrade) {
                    // Without a paid subscription the section offers a become-a-member action that
                    // opens the upgrade screen, unless hide_profile_upgrade is true.
                    actionText = getString(R.string.user_profile_become_a_member);
                    actionNotification = createUpgradeScreenItemNotification();
                }
            }

        }
        // Process.

        if (memberSince != null) {
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(memberSince);
            item.setCustomColor(R.color.text_tertiary_70_transparent);
            section.addItem(item);
        }

        if (subtitle != null) {
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(subtitle);
            item.setCustomColor(R.color.text_tertiary_70_transparent);
            section.addItem(item);
        }

        if (subscriptionNotification != null) {
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(getString(R.string.user_profile_change_plan));
            item.setNotification(subscriptionNotification, true, true, false);
            section.addItem(item);
        }

        if (actionText != null) {
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(actionText);
            item.setNotification(actionNotification, true, true, false);
            section.addItem(item);
        }

        // A null or unrecognized plan type leaves every value null, so this returns null rather
        // than an empty section.
        return section.hasItems() ? section : null;
    }

    private View createProfilePictureSection() {
        // Shows the avatar with delete and update actions. The default drawable is set first, so a
        // missing thumbnail URL leaves the default image in place, and Glide shows the same
        // drawable as a placeholder while a URL loads. updateViews adds this section only when
        // discussions are enabled for the user.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_your_photo));
        ProfileSectionCustomViewItem item = new ProfileSectionCustomViewItem(activityContext);
        item.setCustomLayout(R.layout.user_profile_picture);

        ImageView profilePictureView = item.findViewById(R.id.profile_picture);
        profilePictureView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.profile_picture));

        TextView actionDeleteView = item.findViewById(R.id.action_delete);
        TextView actionUpdateView = item.findViewById(R.id.action_update);
        actionDeleteView.setOnClickListener(v -> {
            // Deleting first asks for confirmation in deleteImage, so the analytics event records
            // the choice, not a completed deletion.
            Debug.v();
            deleteImage();

            Analytics.trackEvent(activityContext.getString(R.string.event_selected_delete_profile_picture));
        });
        actionUpdateView.setOnClickListener(v -> {
            Debug.v();
            // Updating only launches the picker; the upload happens later in
            // processImageCaptureResults, once the picker returns.
            updateImage();

            Analytics.trackEvent(activityContext.getString(R.string.event_selected_update_profile_picture));
        });

        // Get avatar thumb URL.
        String avatarThumbUrl = mUserAsset.getAvatarThumbUrl();

        // Clear previous Glide image.
        Glide.with(activityContext).clear(profilePictureView);

        // Load image dynamically.
        if (!TextUtils.isEmpty(avatarThumbUrl)) {
            // Glide binds the load to profilePictureView and to activityContext's lifecycle; the
            // clear just above cancels any request still bound to this view before a new one
            // starts.
            Glide.with(activityContext)
                    .load(avatarThumbUrl)
                    .placeholder(R.drawable.profile_picture)
                    .into(profilePictureView);
        }
        section.addItem(item);

        return section;
    }

    @NonNull
    private View createSettingsSection() {
        // Rows in order: sync, an optional reset, the haptic switch, an optional assistant switch,
        // and delete account. Each tap or switch acts at once through the helper named in its
        // callback.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_settings));

        // sync with server
        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        // The sync row's label comes from the profile_progress_title product variable and falls
        // back to a built-in string when the variable is unset.
        item.setText(AssetHelper.loadProductVar(activityContext, getString(R.string.profile_progress_title), getString(R.string.user_profile_sync_progress)));
        // Reflecting bIsSyncing here keeps the spinner visible when a content change rebuilds the
        // screen in the middle of a sync.
        item.setProgressbar(bIsSyncing);
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v();
                syncProgress(item);
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, true, true, false);
        section.addItem(item);

        // reset progress
        boolean resettableProgress = AssetHelper.loadProductVar(activityContext, getString(R.string.resettable_progress), true);
        // resettable_progress defaults to true, so the reset row shows unless the product variable
        // is explicitly false.
        Debug.v("resettableProgress: %b", resettableProgress);
        if (resettableProgress) {
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(getString(R.string.user_profile_reset_progress));
            item.setCustomColor(R.color.floater_text_two);
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();
                    resetProgress(item);
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, true, true, false);
            section.addItem(item);
        }

        // Add haptic feedback toggle.
        item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.user_profile_haptic_feedback));
        // The switch starts from the stored haptic setting. Each toggle stores the new value and
        // logs it as the text true or false.
        item.setSwitchState(HapticFeedbackHelper.isHapticFeedbackSettingsEnabled(activityContext));
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v();
                // no-op
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v("selected: %b", selected);

                // Set haptic feedback settings.
                HapticFeedbackHelper.setHapticFeedbackSettings(activityContext, selected);

                // analytics
                HashMap<String, String> properties = new HashMap<>();
                properties.put(getString(R.string.property_value), Boolean.toString(selected));
                Analytics.trackEvent(getString(R.string.event_haptic_feedback_settings), properties);
            }
        }, false, false, false, true);
        section.addItem(item);

        // Add AI toggle.
        Assistant.Companion assistantCompanion = Assistant.Companion;
        // The assistant toggle needs both the assistant to be available and the experiment flag
        // from ApptimizeHelper; either one being false hides the row.
        if (assistantCompanion.isAvailable() && ApptimizeHelper.isAssistantEnabled(activityContext)) {
            item = new ProfileSectionDefaultItem(activityContext);
            item.setText(getString(R.string.assistant));
            item.setSwitchState(assistantCompanion.isAssistantSettingsEnabled(activityContext));
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v("selected: %b", selected);

                    // Set assistant settings.
                    Assistant.Companion.setAssistantSettingsEnabled(activityContext, selected);

                    // analytics
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put(getString(R.string.property_value), Boolean.toString(selected));
                    Analytics.trackEvent(getString(R.string.event_ai_assistant_toggled_profile_settings), properties);
                }
            }, false, false, false, true);
            section.addItem(item);
        }

        // delete account
        item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.user_profile_delete_account));
        item.setCustomColor(R.color.floater_text_two);
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v();
                // The properties map is built at tap time and shared by the dialog lambda and both
                // network callbacks. The callbacks add a status, and on failure a reason in the
                // form status:message such as 500:Server error, before tracking the result event,
                // so that event carries id, email and outcome.
                final HashMap<String, String> properties = new HashMap<>();
                properties.put(activityContext.getString(R.string.property_id), String.valueOf(mUserAsset.getId()));
                properties.put(activityContext.getString(R.string.property_email), mUserAsset.getEmail());

                CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
                builder.setTitle(R.string.user_profile_delete_account_dialog_title)
                        .setSubTitle(R.string.user_profile_delete_account_dialog_description)
                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                            Debug.v();
                            // The confirmed event is tracked right after deleteAccount is called,
                            // while the result event is tracked inside whichever callback runs.
                            UserUtils.deleteAccount(activityContext, mUserAsset, new NetworkClient.Callback() {
                                @Override
                                public void failed(Response response) {
                                    Debug.v("User account delete error: %s", response);
                                    Toast.makeText(activityContext, activityContext.getString(R.string.ua_account_deleted_failed), Toast.LENGTH_LONG).show();
                                    properties.put(activityContext.getString(R.string.property_status), activityContext.getString(R.string.value_error));
                                    properties.put(activityContext.getString(R.string.property_reason), response.getStatus() + ":" + response.getMessage());
                                    Analytics.trackEvent(activityContext.getString(R.string.event_delete_user_account), properties);
                                }

                                @Override
                                public void success(Response response) {
                                    Debug.v("User account delete success: %s", response);
                                    // The success event is tracked before the user is reset and
                                    // the app restarted, using the id and email captured in
                                    // properties when the row was tapped.
                                    Toast.makeText(activityContext, activityContext.getString(R.string.ua_account_deleted_success), Toast.LENGTH_LONG).show();
                                    properties.put(activityContext.getString(R.string.property_status), activityContext.getString(R.string.value_success));
                                    Analytics.trackEvent(activityContext.getString(R.string.event_delete_user_account), properties);

                                    // Reset user and restart app.
                                    UserUtils.resetUserAndRestartApp(activityContext, mUserAsset);
                                }
                            });

                            // analytics
                            Analytics.trackEvent(activityContext.getString(R.string.event_confirmed_delete_account), properties);
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                // The selected event is tracked right after show() is called, before the user
                // answers, so it is logged even when the dialog is cancelled.
                builder.create().show();

                // analytics
                Analytics.trackEvent(activityContext.getString(R.string.event_selected_delete_account), properties);
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, true, true, false);
        section.addItem(item);

        return section;
    }

    private View createShare() {
        // A titled section with one primary-colored row that opens the share free trial dialog and
        // logs that it was shown from the profile. updateViews adds it only under the experiment
        // and status checks described there.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.share_free_trial_profile_header));

        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(getString(R.string.share_free_trial_profile_item));
        item.setCustomColor(R.color.primary);
        item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                Debug.v();
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                Debug.v();

                // Show free trial share dialog popup.
                ShareFreeTrialDialog.display(getParentFragmentManager());

                // analytics
                Analytics.trackEvent(getString(R.string.event_viewed_ab_share_popup_from_profile_screen));
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                Debug.v();
                // no-op
            }
        }, true, true, false);
        section.addItem(item);

        return section;
    }

    @Nullable
    private View createStudyGoalSection() {
        // Returns null when StudyGoalHelper has no study goal configuration. Otherwise it returns
        // an untitled section with one row, labelled with the configuration's display name, that
        // navigates to the internal study goal destination.
        Debug.v();

        UserProfileConfigurationAsset studyGoalConfig = StudyGoalHelper.getStudyGoalConfig(activityContext);
        ProfileSection section = null;
        if (studyGoalConfig != null) {
            // list of items
            section = new ProfileSection(activityContext);
            ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
            item.setText(studyGoalConfig.getDisplayName());

            // selection listener
            item.setNotification(new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    Debug.v();
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Debug.v();

                    NavigationItemAsset navigationItemAsset = new NavigationItemAsset();
                    navigationItemAsset.setNavigationDestination("internal_study_goal");
                    FragmentFactory.setFragment((Activity) activityContext, navigationItemAsset);

                    Analytics.trackEvent(getString(R.string.event_viewed_edit_study_goal_from_profile));
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    Debug.v();
                    // no-op
                }
            }, true, true, false);
            section.addItem(item);
        }
        return section;
    }

    /**
     * A shared handler whose tap opens the upgrade screen with the profile-screen source property;
     * the plan section uses it for unlock, become-a-member and change plan.
     */
    private ProfileSectionDefaultItem.ItemNotification createUpgradeScreenItemNotification() {
        return new ProfileSectionDefaultItem.ItemNotification() {
            @Override
            public void onInfoSelected() {
                // no-op
            }

            @Override
            public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                FragmentFactory.showUpgradeScreen(activityContext, getString(R.string.property_upgrade_screen_source_profile_screen), null);
            }

            @Override
            public void onSwitchSelected(boolean selected) {
                // no-op
            }
        };
    }

    @NonNull
    private View createUpgradeStatusSection() {
        // Shown only to testers. The first row is the raw upgrade status name, followed by one row
        // per stored purchase receipt with its order and expiry.
        Debug.v();

        ProfileSection section = new ProfileSection(activityContext);
        section.setTitle(getString(R.string.user_profile_purchase_receipts));

        ProfileSectionDefaultItem item = new ProfileSectionDefaultItem(activityContext);
        item.setText(String.valueOf(mUpgradeStatus.status));
        section.addItem(item);

        for (PurchaseReceiptAsset purchaseReceipt : AssetHelper.loadPurchaseReceipts(activityContext.getContentResolver(), mUserAsset, false)) {
            item = new ProfileSectionDefaultItem(activityContext);
            PurchaseOrderAsset purchaseOrder = AssetHelper.loadPurchaseOrder(activityContext.getContentResolver(), purchaseReceipt.getPurchaseOrderId());
            // A receipt whose order cannot be loaded shows the literal NULL; otherwise the row
            // reads name :: id.
            item.setText((purchaseOrder == null) ? "NULL" : purchaseOrder.getName() + " :: " + purchaseOrder.getId());
            // An expiry of 0 is shown as NULL. Any other value goes to DateFormatUtils with the
            // given pattern, so the expiry appears as date, time and numeric UTC offset in the
            // device's default time zone.
            item.setDescription("Expires :: " + ((purchaseReceipt.getExpiresAt() == 0) ? "NULL" : DateFormatUtils.format(purchaseReceipt.getExpiresAt(), "yyyy-MM-dd'T'HH:mm:ssZZ")));
            section.addItem(item);
        }
        return section;
    }

    private ProfileSectionDefaultItem.ItemNotification createWebManageSubscriptionItemNotification() {
        // The URL is resolved when the plan section is built. With no manage_subscription_url
        // product variable this returns null, and the caller then adds no manage action for
        // web-app receipts.
        final String manageSubscriptionUrl = AssetHelper.loadProductVar(activityContext, getString(R.string.manage_subscription_url), null);
        if (manageSubscriptionUrl != null) {
            return new ProfileSectionDefaultItem.ItemNotification() {
                @Override
                public void onInfoSelected() {
                    // no-op
                }

                @Override
                public void onItemSelected(@NonNull ProfileSectionDefaultItem item) {
                    Utils.openUrlInCustomTabs(activityContext, manageSubscriptionUrl, activityContext.getString(R.string.value_profile));
                }

                @Override
                public void onSwitchSelected(boolean selected) {
                    // no-op
                }
            };
        }
        return null;
    }

    private void deleteImage() {
        Debug.v();

        // Deletion runs only after the user confirms with the positive button; cancelling just
        // closes the dialog.
        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
        builder.setIcon(R.drawable.ic_icon_delete_picture)
                .setIconHeight(R.dimen.user_profile_delete_icon_size)
                .setTitle(R.string.delete_photo_title)
                .setSubTitle(R.string.delete_photo_subtitle)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    Debug.v();
                    processDeleteImage();
                })
                .setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void processApiResponse(@NonNull Response response) {
        // Runs on a worker thread from processDeleteImage or processImageCaptureResults. On
        // success it downloads the user's state synchronously, replaces mUserAsset with the first
        // returned asset when there is one, then posts updateViews. On failure it posts the error
        // toast. Both UI steps go through handler rather than running on this worker thread.
        Debug.v("response: %s", response);

        if (response.getSuccessful()) {
            // Download new UserAsset.
            AssetData assetData = SyncUtils.downloadStates(activityContext, mUserAsset, UserAsset.class);
            // The stored user is replaced only when the download succeeded, returned at least one
            // asset and that first asset is non-null; in every other case the current value is
            // kept.
            if (assetData.getSuccessful() && !assetData.getAssets().isEmpty()) {
                UserAsset updatedUserAsset = (UserAsset) assetData.getAssets().get(0);
                if (updatedUserAsset != null) {
                    mUserAsset = updatedUserAsset;
                }
            }
            handler.post(this::updateViews);
        } else {
            handler.post(this::showProfilePictureError);
        }
    }

    private void processDeleteImage() {
        // Shows a loading dialog, then on a single-use executor sends an empty image, handles the
        // response, tracks the event, cancels the dialog and shuts the executor down.
        Debug.v();

        Debug.v("Displaying waiting dialog");
        String message = getString(R.string.processing_image_delete);
        final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(message);
        loadingDialog.show(activityContext);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Debug.v();

            // Pass empty image data to API to reset the user profile picture.
            Response response = updateImageApi(new byte[0]);
            processApiResponse(response);

            Analytics.trackEvent(activityContext.getString(R.string.event_profile_picture_deleted));

            Debug.v("Canceling waiting dialog");
            loadingDialog.cancel();
            // Calling shutdown from inside the executor's own task is allowed: the running task
            // finishes, no new tasks are accepted, and the worker thread can then end.
            executor.shutdown();
        });
    }

    private void processImageCaptureResults(@NonNull ActivityResult activityResult) {
        // A cancelled pick returns silently. RESULT_OK with data decodes and uploads the image in
        // the background. Any other result code, or RESULT_OK without data, shows the error toast
        // at once.
        Debug.v("result: %s", activityResult);

        if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
            return;
        }

        if (Activity.RESULT_OK == activityResult.getResultCode() && activityResult.getData() != null) {
            Debug.v("Displaying waiting dialog");
            String message = getString(R.string.processing_image_update);
            final LoadingDialogFragment loadingDialog = LoadingDialogFragment.newInstance(message);
            loadingDialog.show(activityContext);

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Debug.v();

                try {
                    // Retrieve selected image.
                    Bitmap selectedBitmap;
                    Uri selectedImage = activityResult.getData().getData();
                    // On API 28 and above the image is decoded with ImageDecoder; older releases
                    // fall back to MediaStore.Images.Media.getBitmap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(activityContext.getContentResolver(), selectedImage);
                        selectedBitmap = ImageDecoder.decodeBitmap(source);
                    } else {
                        selectedBitmap = MediaStore.Images.Media.getBitmap(activityContext.getContentResolver(), selectedImage);
                    }
                    Debug.v("selectedBitmap: %s", selectedBitmap);

                    // Convert bitmap to byte array to be sent via API.
                    ByteArrayOutputStream bitmapData = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 has no effect, and the
                    // full-size decoded bitmap is encoded; larger source images produce larger
                    // uploads.
                    selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapData);
                    byte[] imageData = bitmapData.toByteArray();

                    Debug.v("Uploading image to server");
                    Response response = updateImageApi(imageData);
                    processApiResponse(response);

                    Analytics.trackEvent(activityContext.getString(R.string.event_profile_picture_updated));
                } catch (Exception e) {
                    // Any exception from decoding, encoding, the upload or the response handling
                    // is caught and reported through the posted toast. The dialog cancel and
                    // executor shutdown after the catch still run in every case.
                    Debug.v("Error: %s", e);
                    handler.post(this::showProfilePictureError);
                }

                Debug.v("Canceling waiting dialog");
                loadingDialog.cancel();
                executor.shutdown();
            });
        } else {
            showProfilePictureError();
        }
    }

    private void resetProgress(@NonNull ProfileSectionDefaultItem item) {
        // Asks for confirmation. On yes it shows a spinner on the reset row and hands mainView to
        // UserUtils.clearProgress along with the user; on no nothing changes.
        Debug.v();

        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
        builder.setSubTitle(R.string.reset_confirm)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    Debug.v();
                    item.setProgressbar(true);
                    UserUtils.clearProgress(activityContext, mainView, mUserAsset);
                })
                .setNegativeButton(android.R.string.no, null);
        builder.create().show();
    }

    private void setupAppInfoSection() {
        // Fills the static footer below the sections with the version text and the date of the
        // last content check, taken from AppAsset's sync history.
        Debug.v();

        // version number
        TextView textView = mainView.findViewById(R.id.version);
        textView.setText(String.format(getString(R.string.version), "9.15.6874"));

        // last content check
        textView = mainView.findViewById(R.id.content);
        // updated_at is multiplied by 1000 because DateUtils.formatDateTime takes milliseconds,
        // and the L suffix keeps the product in long arithmetic. For example, 1,700,000,000
        // seconds becomes 1,700,000,000,000 milliseconds, which is beyond the int range.
        textView.setText(getString(R.string.content,
                DateUtils.formatDateTime(activityContext,
                        AssetHelper.loadSyncHistoryItem(activityContext.getContentResolver(), AppAsset.class).updated_at * 1000L,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)));
    }

    private void setupSignOutSection() {
        // Re-run on every rebuild; the underline flag is OR-ed in, and setOnClickListener replaces
        // the earlier listener, so neither the underline nor the handler piles up.
        Debug.v();

        TextView textView = mainView.findViewById(R.id.signout);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setOnClickListener(v -> signOut());
    }

    private void showProfilePictureError() {
        Debug.v();
        String message = activityContext.getString(R.string.something_went_wrong);
        Toast.makeText(activityContext, message, Toast.LENGTH_LONG).show();
    }

    private void signOut() {
        // Asks for confirmation with the product name in the title and the close icon hidden; only
        // the sign-out button calls UserUtils.logout.
        Debug.v();
        CustomDialogFragment.Builder builder = new CustomDialogFragment.Builder(activityContext);
        builder.setTitle(getString(R.string.ua_sign_out_message_app_name_x, App.getInstance(activityContext).getProductName()))
                .setPositiveButton(R.string.ua_signout, (dialog, which) -> UserUtils.logout(activityContext))
                .setNegativeButton(android.R.string.cancel, null)
                .setCloseIconVisibility(false);
        builder.create().show();
    }

    private void syncContentCompleted() {
        // Called by the broadcast receiver when content sync completes. It clears the flag before
        // rebuilding, so the new sync row is created without a spinner.
        Debug.v();
        bIsSyncing = false;
        updateViews();
    }

    private void syncProgress(@NonNull ProfileSectionDefaultItem item) {
        // Offline, it shows a snackbar and leaves bIsSyncing unchanged. Online, it sets the flag,
        // shows a spinner on the tapped row, uploads states and starts the content sync from the
        // upload callback, so the content sync starts only after the upload callback fires.
        // Completion arrives later as the broadcast handled in onCreate. The tap event is tracked
        // in both cases.
        Debug.v();

        if (!Utils.isNetworkAvailable(activityContext)) {
            Snackbar.make(mainView, getString(R.string.offline_message), Snackbar.LENGTH_LONG).show();
        } else {

            Debug.v();

            // Set syncing mode.
            bIsSyncing = true;
            item.setProgressbar(true);

            // First upload states and then sync the content.
            SyncUtils.uploadStates(activityContext, mUserAsset, true, (success) -> {
                Debug.v("Staring content sync");
                // Sync content.
                SyncUtils.syncContent();
            });
        }

        Analytics.trackEvent(getString(R.string.event_tapped_on_sync_button));
    }

    private void updateCatalogSectionsData(ArrayList<CatalogSectionAsset> catalogSectionAssets) {
        // Observer for the catalog view model; it replaces the list wholesale and rebuilds, and it
        // does so on every delivery, including redeliveries.
        mCatalogSectionAssets = catalogSectionAssets;

        updateViews();
    }

    private void updateImage() {
        // Opens the image picker on external media; the result is delivered to
        // processImageCaptureResults through the launcher registered in onCreate.
        Debug.v();
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        mActivityResultLauncher.launch(pickPhoto);
    }

    private Response updateImageApi(byte[] data) {
        // Sends a synchronous PUT whose multipart body holds the bytes as the avatar field, named
        // avatar.png with type image/png; the URL path comes from UserAsset's Api annotation.
        // Because it blocks, both callers run it on their executor threads, and an empty array is
        // what processDeleteImage sends.
        return new NetworkClient.Builder(activityContext)
                .method(NetworkClient.Method.PUT)
                .requestBody(data,
                        activityContext.getString(R.string.api_header_content_type_form_data),
                        "avatar",
                        "avatar.png",
                        "image/png")
                .url("https://web-service.example/api/v3/" + UserAsset.class.getAnnotation(Api.class).path())
                .userAsset(mUserAsset)
                .buildAndRunSynchronously();
    }

    private void updatePhoneNumber() {
        // On confirm, a null phone or one equal to the stored phone does nothing. Otherwise a PUT
        // is started with buildAndExecute and, without waiting for its result, the new phone is
        // set on mUserAsset and the user is saved locally.
        Debug.v();

        DialogInterface.OnClickListener listener = (dialog, which) -> {
            Debug.v();

            PhoneNumberDialog phoneNumberDialog = (PhoneNumberDialog) dialog;
            String phone = phoneNumberDialog.getPhone();
            Debug.v("phone: %s", phone);
            if (phone != null && !Objects.equals(mUserAsset.getPhone(), phone)) {
                Debug.v("phone is updated");

                UserPhone userPhone = new UserPhone(phone);
                Debug.v("userPhone: %s", userPhone.toString());

                new NetworkClient.Builder(activityContext)
                        .method(NetworkClient.Method.PUT)
                        .requestBody(userPhone.toString())
                        .userAsset(mUserAsset)
                        .url("https://web-service.example/api/v3/" + UserAsset.class.getAnnotation(Api.class).path())
                        .buildAndExecute();
                mUserAsset.setPhone(phone);
                AssetHelper.saveUser(activityContext, mUserAsset);
            }
        };

        PhoneNumberDialog phoneNumberDialog =
                new PhoneNumberDialog(activityContext, listener, mUserAsset.getPhone());
        phoneNumberDialog.show();
    }

    public static UserProfileFragment newInstance(@NonNull NavigationItemAsset navigationItemAsset) {
        // Stores the navigation item in the arguments bundle under key_navigation_item_asset, and
        // the framework restores that bundle when it recreates the fragment.
        Debug.v();
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("key_navigation_item_asset", navigationItemAsset);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is created here but registered only in onResume. The view model is observed
        // with the fragment as lifecycle owner, and loadData starts the first delivery. The
        // activity-result launcher must be registered here, because registering after the fragment
        // reaches STARTED throws.
        Debug.v();

        // See if we are currently syncing.
        bIsSyncing = SyncUtils.isSyncRunning();
        Debug.v("isSyncing: %b", bIsSyncing);

        // Initialize broadcast receiver.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Debug.v("Broadcast received: %s", intent);
                if ("com.qualadex.ptce.SYNC_CONTENT_COMPLETED".equals(intent.getAction())) {
                    Debug.v();
                    syncContentCompleted();
                }
            }
        };

        mCatalogSectionsViewModel = new ViewModelProvider(this).get(CatalogSectionsViewModel.class);
        // Deliveries rebuild through updateCatalogSectionsData; if one arrives before
        // onCreateView, updateViews returns early because mainView is still null, and the data is
        // used by the next rebuild.
        mCatalogSectionsViewModel.getData().observe(this, this::updateCatalogSectionsData);
        mCatalogSectionsViewModel.loadData(activityContext);

        // Set image result activity launcher.
        mActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> processImageCaptureResults(result));
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates and keeps the layout; the sections are filled in later by updateViews,
        // first reached from onResume.
        mainView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Debug.v();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters what onResume registered, so no rebuilds run while paused; changes made in
        // the meantime are picked up by the updateViews call in onResume.
        Debug.v();

        // Unregister.
        activityContext.getContentResolver().unregisterContentObserver(mContentObserver);

        // Unregister broadcast receiver.
        if (mBroadcastReceiver != null) {
            Debug.v("Unregistering receiver");
            LocalBroadcastManager.getInstance(activityContext).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the profile-state and user URIs are observed with descendants included, and both
        // feed the same observer.
        Debug.v();

        // Set title.
        setToolbarTitle(getString(R.string.user_profile));

        // Register.
        activityContext.getContentResolver().registerContentObserver(DatabaseContract.UserProfileStateEntries.CONTENT_URI, true, mContentObserver);
        activityContext.getContentResolver().registerContentObserver(DatabaseContract.User.CONTENT_URI, true, mContentObserver);

        // Register broadcast receiver.
        if (mBroadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.qualadex.ptce.SYNC_CONTENT_COMPLETED");
            Debug.v("Registering receiver");
            // Registered with LocalBroadcastManager, so only in-process broadcasts carrying the
            // sync-completed action reach the receiver.
            LocalBroadcastManager.getInstance(activityContext).registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Rebuilds on every resume, which covers changes made while the observer and receiver were
        // unregistered.
        updateViews();
    }

    public void updateViews() {
        // Public entry point for every refresh path. It reloads the active user and returns
        // without touching the UI when the context, the view or the user is missing. Otherwise it
        // empties the sections container and re-adds sections in a fixed order, so the order of
        // the calls below is the order on screen.
        Debug.v();

        mUserAsset = AssetHelper.loadUser(activityContext, UserHelper.getActiveUser(activityContext));
        if (activityContext == null || mainView == null || mUserAsset == null) {
            return;
        }

        // Get upgrade status.
        mUpgradeStatus = UserHelper.getUpgradeStatus(activityContext);
        Debug.v("upgradeStatus: %s", mUpgradeStatus);

        // up arrow
        View upArrow = mainView.findViewById(R.id.up_arrow);
        // The up arrow is routed through the back-pressed dispatcher, so it behaves like the
        // system Back action, including any registered callbacks.
        upArrow.setOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());

        // sign out
        setupSignOutSection();

        // Find the sections container.
        ViewGroup sectionsContainer = mainView.findViewById(R.id.sections);

        // Remove any current views.
        sectionsContainer.removeAllViews();

        // Build and add the account section.
        sectionsContainer.addView(createAccountSection());

        // photo
        if (DiscussionHelper.isDiscussionEnabled(activityContext, mUserAsset)) {
            // The picture section uses the per-user discussion check, while the discussions
            // section further down uses the overload that takes only the context.
            sectionsContainer.addView(createProfilePictureSection());
        }

        // Build and add the "Share Free Trial" section.
        if (ApptimizeHelper.enableShareFreeTrial(activityContext) &&
                UserHelper.UpgradeStatus.Status.NO_UPGRADE_AVAILABLE.equals(mUpgradeStatus.status) &&
                !UserHelper.UpgradeStatus.Status.NOT_UPGRADEABLE_APP.equals(mUpgradeStatus.status)) {
            // The share row appears only when the share experiment is enabled and the upgrade
            // status is NO_UPGRADE_AVAILABLE.
            sectionsContainer.addView(createShare());
        }

        // Add study goal.
        View studyGoalSection = createStudyGoalSection();
        if (studyGoalSection != null) {
            sectionsContainer.addView(studyGoalSection);
        }

        // Build and add the catalog section.
        View catalog = createCatalogSection();
        if (catalog != null) {
            sectionsContainer.addView(catalog);
        }

        // Build and add the discussion section.
        if (DiscussionHelper.isDiscussionEnabled(activityContext)) {
            sectionsContainer.addView(createDiscussionSection());
        }

        // Build and add the plan section.
        View planSection = createPlanSection();
        if (planSection != null) {
            sectionsContainer.addView(planSection);
        }

        // Add A/B Testing information for certain users.
        if (mUserAsset.isTester()) {
            // Both tester-only sections follow the plan section and come before the journey.
            sectionsContainer.addView(createABTestingSection());
        }

        // upgrade status
        if (mUserAsset.isTester()) {
            sectionsContainer.addView(createUpgradeStatusSection());
        }

        // journey
        if (!TextUtils.isEmpty(mUserAsset.getClassification())) {

            // add the journey section
            View classificationSection = createJourneySectionClassification();
            // The journey is built only for users with a non-empty classification name. The
            // classification section, or null, is passed on so the date and status builder knows
            // whether the journey title is already on screen.
            if (classificationSection != null) {
                sectionsContainer.addView(classificationSection);
            }

            // dates and status
            ArrayList<View> datesAndStatusSections = createJourneySectionDatesAndStatuses(classificationSection);
            for (View datesAndStatusSection : datesAndStatusSections) {
                sectionsContainer.addView(datesAndStatusSection);
            }
        }

        // Customer success
        sectionsContainer.addView(createCustomerSuccessSection());

        // settings
        sectionsContainer.addView(createSettingsSection());

        // Build and add the legal section.
        sectionsContainer.addView(createLegalSection());

        // app version and new content check
        setupAppInfoSection();
    }
}
