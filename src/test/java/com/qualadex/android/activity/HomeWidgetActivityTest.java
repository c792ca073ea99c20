/*
 * Drives HomeWidgetActivity for the free user against a stub server that is started once for the
 * whole class. Before each test, a fresh provider is filled by a content sync, and the user is
 * then signed in. Screens are opened only through open(), which keeps their controllers so close()
 * can let background loads run out and then tear each screen down. Content appears asynchronously,
 * so the tests poll: each round idles the main looper for 50 ms of looper time and sleeps 20 ms of
 * real time, until the expected views show or the round limit runs out. Deep links are tested
 * through openedFromHome, which returns the first activity that home starts for a link.
 */
package com.qualadex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.ChecklistHelper;
import com.qualadex.android.SampleCourse;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.Utils;
import com.qualadex.android.fragment.BaseWidgetStartFragment;
import com.qualadex.android.fragment.WidgetChecklistFragment;
import com.qualadex.android.fragment.WidgetStartFragment;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.provider.DatabaseContract;
import com.qualadex.android.provider.DatabaseProvider;
import com.qualadex.stub.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The home screen of the free user on the sample course: its bottom navigation and first dashboard, its shortcuts and deep links. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetActivityTest {

    /**
     * Static so one server serves every test in the class; it starts before the first test and
     * stops after the last.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Context context;

    /** The sample course synced and the free user signed in. */
    @Before
    public void signIn() {
        // Registered before the sync, so the sync and the sign-in both write into this test's
        // fresh provider.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        SampleCourse.sync(context);
        // Signing in after the sync stores this user in the provider the sync has just filled and
        // makes it the active user.
        SampleCourse.signIn(context, "free@example.com", "freepass1");
    }

    @Test
    public void homeShowsTheBottomNavigationOfTheSampleCourse() throws Exception {
        HomeWidgetActivity home = open(new Intent(context, HomeWidgetActivity.class));
        BottomNavigationView navigation = home.findViewById(R.id.bottom_navigation);
        Menu menu = navigation.getMenu();
        // The menu is filled asynchronously. Up to 200 rounds give 10 s of looper time and about 4
        // s of real sleep; if the menu stays empty, the loop ends and the titles assertion fails
        // on an empty string.
        for (int i = 0; i < 200 && menu.size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // The titles are joined with "|", for example "Home|Questions" for the first two
            // items.
            titles.append(i > 0 ? "|" : "").append(menu.getItem(i).getTitle());
        }
        // the free user sees the upgrade item; the first dashboard ("Home") is shown and selected
        assertEquals("Home|Questions|Progress|Upgrade|Profile", titles.toString());
        assertEquals(801, navigation.getSelectedItemId());
        assertEquals("Home", String.valueOf(home.getSupportActionBar().getTitle()));

        // a destination with a screen of its own opens it; home keeps its dashboard selected
        navigation.setSelectedItemId(804);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(801, navigation.getSelectedItemId());
    }

    /** The item of the screen that the view's tap opened. */
    private static NavigationItemAsset tapped(HomeWidgetActivity home, View view) {
        // The idle runs the work posted by the click. getNextStartedActivity removes the intent
        // from the queue, so each call reads only the screen its own tap opened.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity().getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA)
                .getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
    }

    @Test
    public void theDashboardsWidgetsOpenTheirScreensWithTheDashboardTheyAreOn() throws Exception {
        // Checklist state is created for "AddOn" before the screen opens, so the checklist widget
        // has state to show.
        ChecklistHelper.createNewClassificationChecklistState(context, "AddOn"); // as the start does
        // Each pair is passed as the two ids that loadFlashcard takes. The flashcard's state is
        // then saved as answered, before the start widget loads.
        for (int[] question : new int[][] {{2001, 102}, {2011, 106}, {2009, 104}}) { // the start widget's own, answered
            AssetHelper.updateFlashcardState(context, AssetHelper.loadFlashcard(context, null, question[0], question[1], false, false), 4, true, null, null, 30);
        }
        HomeWidgetActivity home = open(new Intent(context, HomeWidgetActivity.class));
        Fragment[] widgets = new Fragment[2]; // the start widget and the checklist widget, once they show
        // The loop ends once both widgets are found visible, or after 200 rounds; a widget that
        // never shows leaves its slot null.
        for (int i = 0; i < 200 && (widgets[0] == null || widgets[1] == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            for (Fragment widget : home.getSupportFragmentManager().getFragments()) {
                // A widget counts as shown only once its view exists and is VISIBLE. The
                // conditional keeps a widget found in an earlier round instead of clearing it.
                boolean shown = widget.getView() != null && widget.getView().getVisibility() == View.VISIBLE;
                widgets[0] = shown && widget instanceof WidgetStartFragment ? widget : widgets[0];
                widgets[1] = shown && widget instanceof WidgetChecklistFragment ? widget : widgets[1];
            }
        }
        // The start button passes dashboard id 1 on to the screen it opens, so that screen knows
        // which dashboard the tap came from.
        NavigationItemAsset questions = tapped(home, widgets[0].requireView().findViewById(R.id.start_button));
        assertEquals(1, questions.getExtraBundle().getInt(BaseWidgetStartFragment.EXTRA_START_WIDGET_DASHBOARD_ID));
        // The checklist widget passes the dashboard's name, Home, on to its screen as
        // key_dashboard_name.
        NavigationItemAsset checklist = tapped(home, widgets[1].requireView().findViewById(R.id.pinned_widgets_icon));
        assertEquals("Home", checklist.getExtraBundle().getString("key_dashboard_name"));
    }

    /**
     * Every screen opened by a test is kept here, so close() can destroy it.
     */
    private final List<ActivityController<HomeWidgetActivity>> opened = new ArrayList<>();

    private HomeWidgetActivity open(Intent intent) {
        opened.add(Robolectric.buildActivity(HomeWidgetActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    /**
     * Lets the screens' background loads end, then closes them: a screen left open keeps its local
     * broadcast receivers, which a later test's sync would reach.
     */
    @After
    public void close() throws InterruptedException {
        // 40 rounds give 2 s of looper time and about 1 s of real sleep, so loads still running
        // can finish before teardown.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Each controller is taken through pause, stop and destroy, in lifecycle order.
        opened.forEach(home -> home.pause().stop().destroy());
    }

    /** The screen that home opens for the link (null: none), as the start hands the link on. */
    private Intent openedFromHome(Uri link) {
        // The link becomes the data of home's own intent, which is how the start passes a link on
        // to home.
        Intent intent = new Intent(context, HomeWidgetActivity.class).setData(link);
        HomeWidgetActivity home = open(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the first activity home started, or null when the link started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void theShortcutsOfTheCourseAndADeepLinkOpenTheirScreensThroughTheStart() throws Exception {
        // Home is opened before the shortcut list is read, so the assertions check the dynamic
        // shortcuts set once home has started.
        open(new Intent(context, HomeWidgetActivity.class));
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals("811|812|813|814", shortcuts.stream().map(ShortcutInfo::getId).collect(Collectors.joining("|")));
        Intent shortcut = shortcuts.get(0).getIntent();
        assertEquals("qualadexptce://flashcard_categories?id=8", String.valueOf(shortcut.getData()));
        // Both the shortcut and the link resolve to SplashActivity, so outside the app they enter
        // through the start screen.
        assertEquals(SplashActivity.class.getName(), context.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("qualadexptce://user_quizzes?id=0"));
        assertEquals(SplashActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // Home routes the shortcut's link to ContentActivity, with destination
        // flashcard_categories and resource id 8 taken from id=8.
        Intent opened = openedFromHome(shortcut.getData());
        assertEquals(ContentActivity.class.getName(), opened.getComponent().getClassName());
        NavigationItemAsset item = opened.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA).getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals("flashcard_categories", item.getNavigationDestination());
        assertEquals(8, item.getResourceId());
        assertEquals(CustomQuizActivity.class.getName(), openedFromHome(link.getData()).getComponent().getClassName());
    }

    @Test
    public void aLinkToADestinationTheCourseLacksOrWithABadIdOpensNothing() {
        assertNull(openedFromHome(Uri.parse("qualadexptce://no_such_destination?id=3")));
        // The host matches a real destination, but the link uses https instead of qualadexptce, so
        // home opens nothing.
        assertNull(openedFromHome(Uri.parse("https://api.example/flashcard_categories?id=8"))); // not the app's scheme
        // A non-numeric id still opens the destination; the resource id then falls back to 0.
        Intent opened = openedFromHome(Uri.parse("qualadexptce://flashcard_categories?id=x"));
        NavigationItemAsset item = opened.getBundleExtra(FragmentFactory.KEY_INTENT_EXTRA).getParcelable(FragmentFactory.KEY_NAVIGATION_ITEM_ASSET);
        assertEquals(0, item.getResourceId());
        assertTrue(Utils.isAdminLoginDeeplinkUri(Uri.parse("qualadexptce://admin_login?token=t")));
        // The https link fails this check even though its host is admin_login.
        assertFalse(Utils.isAdminLoginDeeplinkUri(Uri.parse("https://admin_login/")));
    }
}
