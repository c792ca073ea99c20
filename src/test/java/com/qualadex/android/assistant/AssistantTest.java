/*
 * Exercises the assistant's chat and its scheduled check-in worker under Robolectric, with one
 * stub server for the whole class and each test starting from a freshly synced sample course and a
 * reloaded assistant config. Chat tests call askQuestion and block on its callback through a
 * polling loop that drains the main looper. Worker tests call scheduleAssistantWorker and read
 * back the unique work filed under each notification id. Some tests replace the loaded Config or
 * queue canned HTTP replies in Interceptors to drive the assistant into its error path, and one
 * shadows the A/B testing library so the user lands in a disabled variant.
 */
package com.qualadex.android.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.apptimize.Apptimize;
import com.qualadex.android.SampleCourse;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.network.Interceptors;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Unit;

/** The assistant against the stub server's stand-in: chat, the worker's schedule and what gates it. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    private static StubServer server;
    private Application context;

    @BeforeClass
    public static void startServer() throws Exception {
        // Settings come from system properties; if startup throws, the whole class fails before
        // any test runs.
        server = StubServer.startFromSystemProperties();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The sample course's product vars (assistant_config among them) synced, and its config loaded. */
    @Before
    public void setUp() {
        // Registers the app's content provider on this test's fresh Robolectric application, so
        // the sync, sign-in and saved states below have a database to write into.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseContract.CONTENT_AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        // Must run before anything schedules work: it installs the test WorkManager, whose test
        // driver is later used to force a worker's initial delay to be met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Granting notification posting up front keeps the runtime permission out of the way; the
        // gate test turns notifications off through the notification manager's shadow instead.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SampleCourse.sync(context);
        // Clearing the config first makes initialize load it again from the synced product vars,
        // instead of keeping one that an earlier test put in place through setConfig.
        Assistant.Companion.setConfig(null);
        Assistant.Companion.initialize(context);
    }

    private UserAsset signIn(String email, String password) {
        return SampleCourse.signIn(context, email, password);
    }

    /**
     * Saves one answered-question state for the user in category 102 with status 4, stamped with
     * the current time; the assistant's reply counts these, so three calls give three answered
     * questions.
     */
    private void answer(UserAsset user, int flashcardId, boolean correct) {
        FlashcardState state = new FlashcardState();
        state.setUserId(user.getId());
        state.setFlashcardId(flashcardId);
        state.setCategoryId(102);
        state.setFlashcardStatusId(4);
        state.setCorrect(correct);
        state.setMobileCreatedAt(System.currentTimeMillis());
        AssetHelper.saveState(context, state);
    }

    /**
     * Polls until done holds or about 20 seconds pass, idling the main looper on each pass so
     * callbacks posted there can run; on timeout it returns quietly and leaves the caller's own
     * assertion to fail.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is fixed once on entry, and the loop sleeps 50 ms after each idle pass.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String ask(FlashcardAsset about, String question, String threadUUID) throws InterruptedException {
        // A one-element array lets the lambda store the reply, since a Java lambda can only
        // capture effectively final locals.
        String[] reply = new String[1];
        // The callback returns Unit.INSTANCE because it implements a Kotlin function type that
        // returns Unit.
        Assistant.Companion.askQuestion(context, about, question, null, threadUUID, r -> {
            reply[0] = r;
            return Unit.INSTANCE;
        });
        // A null reply counts as not yet answered, so if the callback never fires in time, ask
        // returns null and the caller's contains or equals check fails.
        await(() -> reply[0] != null);
        return reply[0];
    }

    private List<WorkInfo> work(int notificationId) throws Exception {
        // Work is looked up by the unique name the scheduler uses, the prefix plus the
        // notification id, so id 1 reads "AssistantWorker_1"; get() blocks on the returned future.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("AssistantWorker_" + notificationId).get();
    }

    private long enqueued(int notificationId) throws Exception {
        // Only ENQUEUED entries count, so cancelled or finished work left under the same unique
        // name does not look scheduled.
        return work(notificationId).stream().filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count();
    }

    @Test
    public void aQuestionGetsAReplyFromTheAnsweredQuestionsAndTheCurrentCard() throws Exception {
        UserAsset user = signIn("free@example.com", "freepass1");
        answer(user, 2001, true);
        answer(user, 2002, false);
        answer(user, 2003, true);
        String thread = UUID.randomUUID().toString();

        String reply = ask(null, "How am I doing?", thread);
        assertTrue(reply, reply.contains("Hi Riley! You asked: \u201cHow am I doing?\u201d."));
        // Three answers with two correct: 2 of 3 is 66.7 %, and the reply must read 66 %, so the
        // percentage is cut off rather than rounded.
        assertTrue(reply, reply.contains("You have answered 3 practice questions and got 2 right (66%)."));

        FlashcardAsset card = new FlashcardAsset();
        card.setId(2004);
        reply = ask(card, "Why is B wrong?", thread); // the same thread goes on
        // Passing the card adds its id and the new question to the reply, on the thread the first
        // question opened.
        assertTrue(reply, reply.contains("You asked about practice question 2004: \u201cWhy is B wrong?\u201d."));
    }

    @Test
    public void anotherKeyIsRefusedAndTheChatSaysSomethingWentWrong() throws Exception {
        signIn("free@example.com", "freepass1");
        Assistant.Config config = Assistant.Companion.getConfig();
        // Only the key changes; the assistant id and notifications are copied from the loaded
        // config, so the rejected key alone must produce the generic error text rather than a null
        // reply.
        Assistant.Companion.setConfig(new Assistant.Config("another-key", config.getAssistant_id(), config.getNotifications()));
        assertEquals(context.getString(R.string.something_went_wrong), ask(null, "Hello?", UUID.randomUUID().toString()));
    }

    @Test
    public void aRunThatEndsWithoutCompletingIsAnsweredSomethingWentWrong() throws Exception {
        signIn("free@example.com", "freepass1");
        String threads = "https://api.openai.com/v1/threads";
        try {
            // Each terminal status gets a fresh set of replies; clearing first drops the previous
            // pass's entries.
            for (String status : new String[] {"failed", "expired"}) {
                Interceptors.getInterceptors().clear();
                // Canned 200 replies for creating the thread, posting and listing its message,
                // starting a queued run, and polling that run, whose status is the one under test.
                Interceptors.getInterceptors().addAll(List.of(new Interceptors.Interceptor(threads, "{\"id\":\"thread_x\"}", 200),
                        new Interceptors.Interceptor(threads + "/thread_x/messages", "{\"data\":[{\"role\":\"user\","
                                + "\"content\":[{\"type\":\"text\",\"text\":{\"value\":\"Hello?\"}}]}]}", 200),
                        new Interceptors.Interceptor(threads + "/thread_x/runs", "{\"id\":\"run_x\",\"status\":\"queued\"}", 200),
                        new Interceptors.Interceptor(threads + "/thread_x/runs/run_x", "{\"id\":\"run_x\",\"status\":\"" + status + "\"}", 200)));
                // The status doubles as the assertion message, so a failure names which ending
                // state was not handled.
                assertEquals(status, context.getString(R.string.something_went_wrong), ask(null, "Hello?", UUID.randomUUID().toString()));
            }
        } finally {
            // Clearing in finally keeps the canned replies from reaching later tests even when an
            // assertion fails.
            Interceptors.getInterceptors().clear();
        }
    }

    @Test
    public void theChatShowsItsIntroAgainWhenItsViewIsMadeAgain() throws Exception {
        signIn("free@example.com", "freepass1");
        NavigationItemAsset item = new NavigationItemAsset();
        item.setNavigationDestination("internal_assistant_chat");
        // Built from the same intent factory the app uses, with a navigation item pointing at the
        // assistant chat destination.
        AssistantChatActivity chat = Robolectric.buildActivity(AssistantChatActivity.class,
                FragmentFactory.createIntent(context, AssistantChatActivity.class, item, null, null)).setup().get();
        Fragment fragment = chat.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Detaching and attaching destroys and rebuilds the fragment's view while the fragment
        // itself survives, which is when the chat list has to be filled again.
        chat.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        chat.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        RecyclerView messages = fragment.requireView().findViewById(R.id.recycler_view);
        List<AssistantChatFragment.ChatContent> shown = ((AssistantChatFragment.ChatAdapter) messages.getAdapter()).getChatList();
        // Two entries after the rebuild; the comment below ties the second to the intro.
        assertEquals(2, shown.size());
        assertFalse(shown.get(1).getProcessing()); // the intro, not a spinner
    }

    @Test
    public void theWorkerRunsDailyAtItsHourOrOnceAfterItsDelayAndNotifies() throws Exception {
        signIn("free@example.com", "freepass1");
        // Scheduling follows sign-in, since what gets enqueued depends on the signed-in user's
        // type.
        Assistant.Companion.scheduleAssistantWorker(context);

        WorkInfo daily = work(1).get(0); // hour_of_day 18
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(TimeUnit.DAYS.toMillis(1), daily.getPeriodicityInfo().getRepeatIntervalMillis());
        // Expected delay in whole hours from the current hour to 18: at 10 it is 8 hours, at 20 it
        // is 24 + 18 - 20 = 22 hours, and at exactly 18 the second branch gives a full 24 hours.
        assertEquals(TimeUnit.HOURS.toMillis(18 > now ? 18 - now : 24 + 18 - now), daily.getInitialDelayMillis());
        WorkInfo once = work(2).get(0); // delay_hours 24
        // No periodicity info marks one-time work.
        assertNull(once.getPeriodicityInfo());
        assertEquals(TimeUnit.HOURS.toMillis(24), once.getInitialDelayMillis());

        // Tells the test driver the daily worker's initial delay has passed, so it runs now rather
        // than hours later.
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(daily.getId());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Waits for both a posted notification and a stored count of 1 for notification 1, so the
        // worker has posted and also recorded its run.
        await(() -> !shadowOf(manager).getAllNotifications().isEmpty() && Assistant.Companion.getNotificationIdCount(context, 1) == 1);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Your study check-in", shadowOf(notification).getContentTitle().toString());
        // This user answered nothing in this test, so the text opens with the no-answers message.
        assertTrue(String.valueOf(shadowOf(notification).getContentText()).startsWith("You have not answered any practice questions yet"));
        // The worker also stores an in-app message under the same notification id.
        assertNotNull(Assistant.Companion.getInAppMessage(context, 1));
    }

    @Test
    public void aNotificationWithNeitherHourNorDelayIsSkippedAndTheNextIsScheduled() throws Exception {
        signIn("free@example.com", "freepass1");
        Assistant.Config config = Assistant.Companion.getConfig();
        // Notification 3 has neither an hour of day nor a delay; notification 1 matches it except
        // for hour 18, and comes second in the list.
        Assistant.Companion.setConfig(new Assistant.Config(config.getApi_key(), config.getAssistant_id(), List.of(
                new Assistant.Notification(3, true, true, true, "Tip?", null, null, null, null, true, true),
                new Assistant.Notification(1, true, true, true, "Tip?", 18, null, null, null, true, true))));
        Assistant.Companion.scheduleAssistantWorker(context);
        // Nothing is enqueued for the notification that has no timing.
        assertEquals(0, enqueued(3));
        // Skipping the earlier entry must not stop the later one from being scheduled.
        assertEquals(1, enqueued(1));
    }

    @Test
    public void onlyTheUsersTypeIsNotifiedAndNothingWhenNotificationsAreOff() throws Exception {
        // A paid user, so only notifications meant for paid users should be enqueued.
        signIn("premium@example.com", "premiumpass1");
        Assistant.Companion.scheduleAssistantWorker(context);
        assertEquals(1, enqueued(1)); // paid and free users
        assertEquals(0, enqueued(2)); // free users only

        // Cancels all work and waits for it, so the next counts start from nothing enqueued.
        WorkManager.getInstance(context).cancelAllWork().getResult().get();
        Assistant.Companion.setNotificationsEnabled(context, false); // the chat's switch
        Assistant.Companion.scheduleAssistantWorker(context);
        // With the app's own switch off, even notification 1 is not enqueued.
        assertEquals(0, enqueued(1));

        Assistant.Companion.setNotificationsEnabled(context, true);
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false); // the system's setting
        Assistant.Companion.scheduleAssistantWorker(context);
        // The app switch is back on, yet the system setting alone still blocks scheduling.
        assertEquals(0, enqueued(1));
    }

    @Test
    @Config(shadows = AssistantTest.DisabledVariant.class, instrumentedPackages = "com.apptimize")
    public void usersInTheDisabledVariantHaveNoAssistant() throws Exception {
        signIn("free@example.com", "freepass1");
        assertFalse(Assistant.Companion.isAvailable()); // initialize leaves the config unloaded
        // Even with a config set directly, nothing is enqueued, so the variant gates scheduling
        // itself and not only config loading.
        Assistant.Companion.setConfig(new Assistant.Config("stub-key", "asst_stub", List.of(new Assistant.Notification(
                1, true, true, true, "Tip?", 18, null, null, null, true, true))));
        Assistant.Companion.scheduleAssistantWorker(context);
        assertEquals(0, enqueued(1));
    }

    /** The A/B test service with the user in the assistant test's "Disabled" variant. */
    @Implements(Apptimize.class)
    public static class DisabledVariant {
        /**
         * Shadows the A/B library's getVariants so every call reports one experiment named
         * "Assistant" in its "Disabled" variant; the test's instrumentedPackages setting lets
         * Robolectric apply the shadow to that library's class.
         */
        @Implementation
        public static Map<Long, Map<String, Object>> getVariants() {
            return Map.of(1L, Map.of("experimentName", "Assistant", "variantName", "Disabled"));
        }
    }
}
