/*
 * Tests the upgrade, tiered-subscription and catalog screens against a StubServer that starts once
 * per class from system properties, and tests the SubscriptionHelper and CatalogHelper rules
 * without any UI. setUp gives each test a fresh provider, clears the App model and resets the
 * billing library's Testing hooks. signIn then syncs the sample course and activates a user with
 * the chosen classification id. Screens open through open, which builds the FragmentFactory intent
 * and idles briefly. idle advances the looper in 50 ms steps until a condition holds, and texts
 * and find read what is on screen.
 */
package com.qualadex.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.Testing;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.RecurrenceMode;
import com.google.gson.Gson;
import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.CatalogHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.SubscriptionHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserHelper.UpgradeStatus.Status;
import com.qualadex.android.activity.TieredSubscriptionActivity;
import com.qualadex.android.activity.TiersUpgradeActivity;
import com.qualadex.android.activity.UpgradeActivity;
import com.qualadex.android.dialog.CustomDialogFragment;
import com.qualadex.android.model.CatalogPageAsset;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.PurchaseReceiptAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.NetworkClient;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The upgrade screens on the sample course with the billing stand-in, and the subscription and catalog rules. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * Shared by every test in the class; started in startServer and stopped in stopServer.
     */
    private static StubServer server;
    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        com.qualadex.android.model.App.destroy(); // the product is read again from the synced app asset
        // Clears product details and purchase results registered by an earlier test, such as
        // premium() or setNextPurchaseResult.
        Testing.reset();
    }

    /** Syncs the sample course and signs in (the user given the classification). */
    private UserAsset signIn(String email, String password, int classificationId) {
        // The course must be synced before the sign-in reply is activated.
        SampleCourse.sync(context);
        // Rewrites the reply's "classification_id":0 to the given id before activation. Passing 0,
        // or a reply without that exact text, leaves the reply unchanged.
        return SampleCourse.activate(context, SampleCourse.signInReply(context, email, password).getContent()
                .replace("\"classification_id\":0", "\"classification_id\":" + classificationId));
    }

    /** Runs the main looper (and lets the background work run) until the condition holds, at most about 20 s; null: a little while. */
    private static void idle(BooleanSupplier until) throws InterruptedException {
        // With null it runs 15 rounds; otherwise up to 300 rounds, checking the condition before
        // each one, at 50 ms of looper time plus 20 ms of sleep per round. Unlike StudyTest.await
        // it never throws on timeout, so callers assert afterwards.
        for (int i = 0; i < (until == null ? 15 : 300) && (until == null || !until.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static <T extends Activity> T open(Class<T> host, String destination, int resourceId, Bundle extras) throws InterruptedException {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination(destination);
        item.setResourceId(resourceId);
        // The extras go into the navigation item's extra bundle, which createIntent carries to the
        // screen.
        item.getExtraBundle().putAll(extras);
        return open(host, FragmentFactory.createIntent(RuntimeEnvironment.getApplication(), host, item, null, null));
    }

    private static <T extends Activity> T open(Class<T> host, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(host, intent).setup().get();
        // Gives the new screen 15 short rounds to load before the caller reads it.
        idle(null);
        return activity;
    }

    /** The shown texts of the screen, in view order. */
    private static List<String> texts(View view, List<String> into) {
        // Only visible TextViews with non-empty text are collected, trimmed. A hidden ViewGroup is
        // skipped with its whole subtree, so text under a hidden parent is left out.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
            into.add(((TextView) view).getText().toString().trim());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static List<String> texts(Activity activity) {
        // Starts from the window's decor view, so dialogs in other windows are not included.
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The shown view with the text. */
    private static View find(View view, String text) {
        // isShown requires the view and all its ancestors to be visible, so a hidden copy of the
        // same text is skipped in favour of a shown one.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Prices are in micros: 9_990_000 is $9.99. The period is an ISO 8601 duration such as P1W or
     * P1M.
     */
    private static ProductDetails.PricingPhase phase(String period, long micros, String price, int mode) {
        return Testing.pricingPhase(period, micros, price, mode);
    }

    /**
     * Builds one subscription with two offers: "base" at $9.99 a month with no end, and "trial",
     * which is free for one week and then $9.99 a month.
     */
    private static ProductDetails premium() {
        return Testing.subscription("ptce_premium_monthly",
                Testing.offer("base", phase("P1M", 9_990_000, "$9.99", RecurrenceMode.INFINITE_RECURRING)),
                Testing.offer("trial", phase("P1W", 0, "Free", RecurrenceMode.FINITE_RECURRING),
                        phase("P1M", 9_990_000, "$9.99", RecurrenceMode.INFINITE_RECURRING)));
    }

    @Test
    public void theBroadcastOpensTheUpgradeScreenWithThePlansAndNoPrices() throws Exception {
        // Classification 0 leaves the user with no preferred plan, so the plan list is shown
        // instead.
        signIn("free@example.com", "freepass1", 0);
        Activity screen = open(TieredSubscriptionActivity.class, FragmentFactory.TIERED_SUBSCRIPTION, 0, new Bundle());
        // The broadcast action makes the open tiered screen start UpgradeActivity; idle waits
        // until that start is queued.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_upgrade_screen"));
        idle(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), started.getComponent().getClassName());

        // no preferred plan for a user without a classification: the plans, with no store prices
        UpgradeActivity upgrade = open(UpgradeActivity.class, started);
        List<String> texts = texts(upgrade);
        assertTrue(texts.toString(), texts.contains("PTCE Premium"));
        assertTrue(texts.contains("Not Available"));
        // No product details were added, so the store has no price and Buy Now stays disabled.
        assertFalse(find(upgrade.getWindow().getDecorView(), "Buy Now").isEnabled());
    }

    @Test
    public void thePreferredSubscriptionShowsItsContextualTemplateAndTrial() throws Exception {
        // Classification 21 together with premium's details gives the preferred-plan layout with a
        // trial.
        signIn("free@example.com", "freepass1", 21);
        Testing.addProductDetails(premium());
        Bundle extras = new Bundle();
        // The template resource, item count and category name combine into the headline "Unlock
        // all 12 questions in Sterile Compounding".
        extras.putInt(SubscriptionPreferredFragment.KEY_EXTRA_PREFERRED_PO_CONFIG_RES, R.string.preferred_po_via_question_category);
        extras.putInt(SubscriptionPreferredFragment.KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_ITEM_COUNT, 12);
        extras.putString(SubscriptionPreferredFragment.KEY_EXTRA_PREFERRED_PO_CONFIG_CATEGORY_NAME, "Sterile Compounding");
        List<String> texts = texts(open(UpgradeActivity.class, "upgrade", 0, extras));
        assertTrue(texts.toString(), texts.contains("Unlock all 12 questions in Sterile Compounding"));
        assertTrue(texts.contains("Premium opens every subject and practice exam."));
        // "7 days" comes from the trial phase's P1W, and "$9.99/month" from the phase that follows
        // it.
        assertTrue(texts.contains("7 days free, then $9.99/month"));
        assertTrue(texts.contains("Start free trial"));
        assertTrue(texts.contains("More Options"));
    }

    @Test
    public void theCatalogOpensAnAddOnsPricing() throws Exception {
        signIn("free@example.com", "freepass1", 0);
        TiersUpgradeActivity catalog = open(TiersUpgradeActivity.class, "catalog", 0, new Bundle());
        // Waits for the catalog to load the add-on before reading or tapping it; the click goes to
        // the text's parent row.
        idle(() -> find(catalog.getWindow().getDecorView(), "Sterile Compounding Add-On") != null);
        assertTrue(texts(catalog).containsAll(List.of("Study Plans", "PTCE Premium", "Add-Ons", "Sterile Compounding Add-On")));
        ((View) find(catalog.getWindow().getDecorView(), "Sterile Compounding Add-On").getParent()).performClick();

        Intent started = shadowOf(catalog).getNextStartedActivity();
        TiersUpgradeActivity pricing = open(TiersUpgradeActivity.class, started);
        idle(() -> find(pricing.getWindow().getDecorView(), "Buy Now") != null);
        List<String> texts = texts(pricing);
        // The name appears twice, once as the page title and once on the package.
        assertEquals(texts.toString(), 2, texts.stream().filter("Sterile Compounding Add-On"::equals).count()); // page and package
        // No product details were added, so the add-on has no store price and cannot be bought.
        assertFalse(find(pricing.getWindow().getDecorView(), "Buy Now").isEnabled()); // no store price
    }

    @Test
    public void anAddOnBoughtButNotActivatedAsksOnceToActivateIt() throws Exception {
        signIn("free@example.com", "freepass1", 0);
        // An unrealized receipt for purchase order 1003 is stored locally before the catalog
        // opens.
        PurchaseReceiptAsset receipt = new PurchaseReceiptAsset();
        receipt.setPurchaseOrderId(1003);
        receipt.setUnrealized(true);
        AssetHelper.saveState(context, receipt);
        TiersUpgradeActivity catalog = open(TiersUpgradeActivity.class, "catalog", 0, new Bundle());
        idle(() -> find(catalog.getWindow().getDecorView(), "Sterile Compounding Add-On") != null);
        ((View) find(catalog.getWindow().getDecorView(), "Sterile Compounding Add-On").getParent()).performClick();
        TiersUpgradeActivity pricing = open(TiersUpgradeActivity.class, shadowOf(catalog).getNextStartedActivity());
        idle(() -> find(pricing.getWindow().getDecorView(), "Buy Now") != null);
        // The extra idle lets the delayed activation dialog appear.
        idle(null); // past the delay
        // Exactly one dialog shows, not one per load.
        assertEquals(1, pricing.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CustomDialogFragment).count());
    }

    @Test
    public void aPurchaseThroughTheStandInUploadsItsReceiptAndUnlocks() throws Exception {
        UserAsset user = signIn("free@example.com", "freepass1", 0);
        // Before any purchase the free user can upgrade.
        assertEquals(Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);
        Testing.addProductDetails(premium());
        UpgradeActivity upgrade = open(UpgradeActivity.class, "upgrade", 0, new Bundle());
        View buy = find(upgrade.getWindow().getDecorView(), "Buy Now");
        assertTrue(texts(upgrade).contains("7 days free, then $9.99/month"));

        // No purchase result is set yet, so the billing library returns a cancelled result.
        buy.performClick(); // the stand-in answers cancelled
        // Waits until the interested-user preference for 501 is written, which marks the cancelled
        // flow as handled.
        idle(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("pref_show_preferred_po_interested_user_config_501"));
        assertEquals(Status.UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);

        // The next click returns OK with a premium purchase whose order id is GPA.0001.
        Testing.setNextPurchaseResult(BillingClient.BillingResponseCode.OK,
                Testing.purchase("ptce_premium_monthly", "GPA.0001", System.currentTimeMillis()));
        buy.performClick();
        idle(upgrade::isFinishing); // receipt uploaded, user and receipts downloaded, screen reset
        assertTrue(upgrade.isFinishing());
        // Reads the receipts back from the server with the signed-in user's credentials to confirm
        // the upload.
        String stored = new NetworkClient.Builder(context).url("https://api.example/api/v3/purchase_receipts")
                .userAsset(user).buildAndRunSynchronously().getContent();
        assertTrue(stored, stored.contains("GPA.0001"));
        PurchaseReceiptAsset receipt = AssetHelper.loadPurchaseOrdersOwned(context.getContentResolver(), "Subscription",
                false, false, false, false, false).get(0).getPurchaseReceipt();
        // The active subscription receipt is for purchase order 1002.
        assertEquals(1002, receipt.getPurchaseOrderId());
        assertTrue(UserHelper.isPurchaseReceiptActive(receipt, System.currentTimeMillis()));
        // With that receipt active, no upgrade is offered.
        assertEquals(Status.NO_UPGRADE_AVAILABLE, UserHelper.getUpgradeStatus(context).status);
    }

    @Test
    public void subscriptionTextsFollowTheBillingPeriodsAndTrial() {
        // P1W gives 7, P3D gives 3 and P1M gives 30 days, so a month counts as 30; a null phase
        // gives 0.
        assertEquals(7, SubscriptionHelper.getTrialDays(phase("P1W", 0, "Free", RecurrenceMode.FINITE_RECURRING)));
        assertEquals(3, SubscriptionHelper.getTrialDays(phase("P3D", 0, "Free", RecurrenceMode.FINITE_RECURRING)));
        assertEquals(30, SubscriptionHelper.getTrialDays(phase("P1M", 0, "Free", RecurrenceMode.FINITE_RECURRING)));
        assertEquals(0, SubscriptionHelper.getTrialDays(null));

        SubscriptionHelper.Details trial = new SubscriptionHelper.Details(premium());
        assertEquals("7 days free, then $9.99/month", SubscriptionHelper.getSubscriptionTrialPeriodText(context, trial, false));
        assertEquals("$9.99 billed monthly", SubscriptionHelper.getSubscriptionPeriodText(context, trial));
        // Premium's first phase costs 0, so it is the trial phase and there is no intro phase.
        assertNull(trial.introPricingPhase);

        SubscriptionHelper.Details intro = new SubscriptionHelper.Details(Testing.subscription("p",
                Testing.offer("base", phase("P1Y", 59_990_000, "$59.99", RecurrenceMode.INFINITE_RECURRING)),
                Testing.offer("intro", phase("P1Y", 29_990_000, "$29.99", RecurrenceMode.FINITE_RECURRING),
                        phase("P1Y", 59_990_000, "$59.99", RecurrenceMode.INFINITE_RECURRING))));
        // A first phase with a price above zero is an intro phase, not a trial, so there is no
        // trial text.
        assertNull(intro.trialPricingPhase);
        assertNull(SubscriptionHelper.getSubscriptionTrialPeriodText(context, intro, false));
        assertEquals("$29.99 for the first year, then $59.99/year", SubscriptionHelper.getSubscriptionIntroPeriodText(context, intro, false));

        SubscriptionHelper.Details prepaid = new SubscriptionHelper.Details(Testing.subscription("p",
                Testing.offer("base", phase("P3M", 19_990_000, "$19.99", RecurrenceMode.NON_RECURRING))));
        // A NON_RECURRING base phase is billed once for the whole period.
        assertEquals("$19.99 billed once for 3 months", SubscriptionHelper.getSubscriptionPeriodText(context, prepaid));
        // A P2Y period gives null here.
        assertNull(SubscriptionHelper.getSubscriptionPeriod(context, phase("P2Y", 1, "$1", RecurrenceMode.INFINITE_RECURRING), true));
        // A null product gives a Details object whose base phase is null, rather than an
        // exception.
        assertNull(new SubscriptionHelper.Details(null).basePlanPricingPhase);
    }

    @Test
    public void catalogPurchaseChecksCompareExpiryWithNowAndZeroNeverExpires() {
        // The fixed "now" is 1,000,000; expiry times are compared with it, and 0 means no expiry.
        long now = 1_000_000L;
        Gson gson = new Gson();
        CatalogPageAsset none = gson.fromJson("{\"purchase_enabled\":true}", CatalogPageAsset.class);
        // An expiry of 0 means the paid receipt never expires.
        CatalogPageAsset paidForever = gson.fromJson("{\"purchase_enabled\":true,\"purchase_receipt_expires_at_paid\":0}", CatalogPageAsset.class);
        CatalogPageAsset paidEnded = gson.fromJson("{\"purchase_enabled\":true,\"purchase_receipt_expires_at_paid\":1000000}", CatalogPageAsset.class);
        // A free receipt live until 2,000,000, with no paid receipt.
        CatalogPageAsset freeLive = gson.fromJson("{\"purchase_enabled\":true,\"purchase_receipt_expires_at_free\":2000000}", CatalogPageAsset.class);
        CatalogPageAsset bothLive = gson.fromJson("{\"purchase_enabled\":true,\"purchase_receipt_expires_at_free\":0,"
                + "\"purchase_receipt_expires_at_paid\":2000000}", CatalogPageAsset.class);

        assertFalse(CatalogHelper.isCatalogPurchased(none, now));
        assertTrue(CatalogHelper.isCatalogPurchased(paidForever, now));
        assertFalse(CatalogHelper.isCatalogPurchased(paidEnded, now)); // expiring now is expired
        assertFalse(CatalogHelper.isCatalogPurchased(freeLive, now)); // a free receipt is not a purchase
        assertTrue(CatalogHelper.isCatalogPurchased(bothLive, now));

        // Under a live free receipt alone, the action button shows as Open and also as disabled.
        assertTrue(CatalogHelper.displayActionButtonAsOpenButton(freeLive, now));
        // A paid receipt that expired at "now" does not make the button an Open button.
        assertFalse(CatalogHelper.displayActionButtonAsOpenButton(paidEnded, now));
        assertTrue(CatalogHelper.displayActionButtonAsDisableButton(freeLive, now));
        assertFalse(CatalogHelper.displayActionButtonAsDisableButton(bothLive, now)); // a live paid receipt: no disabling
    }
}
