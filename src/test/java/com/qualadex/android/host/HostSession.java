package com.qualadex.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.graphics.*;
import android.os.*;
import android.os.Process;
import android.text.Html;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.ActionMenuView;
import androidx.work.*;
import androidx.work.testing.*;

import java.io.*;
import java.nio.file.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The host's part of the start command, run by {@link HostMain} (its name keeps it out of surefire). It starts
 * the launcher activity, runs the main looper, follows the activities that the app starts, runs the sync
 * adapter when the app requests a sync and WorkManager work when it is due, prints each screen and saves a PNG
 * of it, and takes the person's commands from standard input.
 *
 * <p>The app's data between runs: with {@code @LazyApplication(ON)} Robolectric creates the Application (and
 * runs its onCreate) at the first {@code RuntimeEnvironment.getApplication()}, not before the test. It makes
 * the data dir with {@code TempDirectory.createIfNotExists("<package>-dataDir")}, which keeps a dir that is
 * there already; so {@link #run} first creates that dir and copies target/host-data/&lt;dir name&gt;/ into it,
 * and only then asks for the Application. At the end the data dir (less caches) goes back to target/host-data/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 screen
// Conscrypt as first security provider of the JVM breaks the TLS of the stub server, which runs in this JVM
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HostSession {
    /**
     * SAVED keeps the app's data between runs; SCREENS is emptied at each run.
     */
    private static final Path SAVED = Paths.get("target/host-data"), SCREENS = Paths.get("target/screens");
    /**
     * Matches the qualifiers: 360x640 dp at xxhdpi (3x) is 1080x1920 px.
     */
    private static final int W = 1080, H = 1920;

    /** An activity on the back stack, with the one that started it for a result. */
    private static final class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        IntentForResult request;
        boolean stopped;
        /**
         * Results wait here until the caller is resumed.
         */
        final List<Object[]> results = new ArrayList<>(); // {request intent, result code, data}
        Activity activity() { return controller.get(); }
    }

    /**
     * push, peek and pop all work at the head, the top activity.
     */
    private final Deque<Entry> stack = new ArrayDeque<>(); // top first
    private final List<String[]> syncAdapters = new ArrayList<>(); // {authority, account type, service class}
    private final Map<String, Service> services = new HashMap<>();
    /**
     * runningSyncs is concurrent because onFinished may come from the adapter's own thread.
     */
    private final Set<String> runningSyncs = ConcurrentHashMap.newKeySet(), drivenWork = new HashSet<>(), systemSyncs = new HashSet<>();
    private Application app;
    private int shots, toasts;

    @Test
    public void run() throws Exception {
        if (Files.isDirectory(SAVED)) {
            // Must come before getApplication(): createIfNotExists keeps a dir that already
            // exists, so the copied data survives.
            for (Path dir : list(SAVED)) copy(dir, RuntimeEnvironment.getTempDirectory().createIfNotExists(dir.getFileName().toString()));
        }
        // The first call creates the Application and runs its onCreate (lazy application).
        app = RuntimeEnvironment.getApplication();
        // a device initialises WorkManager from a manifest provider; here the test driver runs work when due
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app instanceof Configuration.Provider
                        ? ((Configuration.Provider) app).getWorkManagerConfiguration() : new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        readSyncAdapters();
        // Old PNGs go, so shot numbering starts again at 01.
        if (Files.isDirectory(SCREENS)) for (Path old : list(SCREENS)) Files.delete(old);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new IllegalStateException("the manifest names no MAIN/LAUNCHER activity");
            // A link replaces the launcher intent entirely.
            if (System.getProperty("host.link") != null) { // opened from a link or shortcut, as the system resolves it
                launch = new Intent(System.getProperty("host.action", Intent.ACTION_VIEW), Uri.parse(System.getProperty("host.link")));
            }
            // as on a device, a messaging app takes shared plain text
            ResolveInfo messages = new ResolveInfo();
            messages.activityInfo = new android.content.pm.ActivityInfo();
            messages.activityInfo.packageName = "com.example.messages";
            messages.activityInfo.name = "com.example.messages.Send";
            // Makes ACTION_SEND resolve to another package, so start() reports it as outside the
            // app.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messages);
            start(launch, null, null);
            settleAndShow();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Ends on end of input, on "quit", or when no activity is left.
            for (String line; !stack.isEmpty() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.isBlank()) continue;
                System.out.println("> " + line.trim());
                // Only a command that returned true lets the looper settle and reprints the
                // screen.
                if (command(line.trim())) settleAndShow();
            }
            System.out.println(stack.isEmpty() ? "(the app has no activity left)" : "> quit");
        } finally {
            // Flushes pending writes to disk before the data dir is copied.
            QueuedWork.waitToFinish(); // SharedPreferences.apply() writes
            Path dataDir = app.getDataDir().toPath(), saved = SAVED.resolve(dataDir.getFileName());
            // Deletes the old copy first, children before their dirs (reverse order), so files the
            // app removed are not kept.
            if (Files.exists(saved)) try (Stream<Path> old = Files.walk(saved)) {
                old.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
            copy(dataDir, saved);
        }
    }

    // ---- the person ----

    private boolean command(String line) {
        // At most three parts: the command, an id, and the rest of the text with its spaces.
        String[] p = line.split("\\s+", 3);
        String arg = p.length > 1 ? line.substring(p[0].length()).trim() : "";
        View view;
        if (p[0].equals("tap") && !arg.isEmpty()) {
            // Exact text, ignoring case, comes first; a substring only when none matches; ids must
            // match exactly.
            view = arg.startsWith("#") ? find(v -> arg.substring(1).equals(idName(v))) : find(v -> text(v).equalsIgnoreCase(arg));
            if (view == null && !arg.startsWith("#")) view = find(v -> text(v).toLowerCase().contains(arg.toLowerCase()));
            if (view == null) return notFound(arg);
            // Walks up from the matched view to the first clickable ancestor, as a touch would
            // reach it.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable() && !v.isEnabled()) { // as on a device, a disabled control takes no tap
                    System.out.println("(" + arg + " is disabled)");
                    return false;
                }
                // When performClick handles nothing, a touch is tried; the result is always true
                // so the screen settles either way.
                if (v.isClickable()) return v.performClick() || touch(v) || true;
                // A row that is not clickable itself passes the click to its list.
                if (v.getParent() instanceof AdapterView) { // a list row: the list takes the click
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position)) || true;
                }
            }
            return view.performClick() || true;
        } else if (p[0].equals("type") && p.length >= 2 && p[1].startsWith("#")) { // with no text: clears the field
            view = find(v -> v instanceof TextView && p[1].equals("#" + idName(v)));
            if (view == null) return notFound(p[1]);
            view.requestFocus();
            ((TextView) view).setText(p.length == 3 ? p[2] : "");
            return true;
        } else if (line.equals("back")) { // the back key goes to the top window: a dialog, else the activity
            View root = roots().get(0);
            // Down then up, as a key press delivers them.
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) || true;
        } else if (p[0].equals("menu") && !arg.isEmpty()) {
            Menu menu = menu();
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(arg)) {
                    return menu.performIdentifierAction(item.getItemId(), 0) || true;
                }
            }
            return notFound(arg);
        } else if (line.equals("wait")) {
            return true;
        }
        // Unknown command: prints help and returns false, so nothing settles.
        System.out.println("commands: tap <text> | tap #<id> | type #<id> <text> | back | menu <title> | wait | quit");
        return false;
    }

    private static boolean notFound(String what) {
        System.out.println("(nothing on the screen matches " + what + ")");
        return false;
    }

    // ---- the device ----

    private void start(Intent intent, Entry caller, IntentForResult request) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent the app cannot resolve to itself is not started; a caller waiting for a result
        // gets RESULT_CANCELED.
        if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("(outside the app: " + intent + ")");
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (shared != null) System.out.println("(shared text: " + shared.getStringExtra(Intent.EXTRA_TEXT) + ")");
            if (caller != null) shadowOf(caller.activity()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        String name = info.activityInfo.name;
        int flags = intent.getFlags();
        // CLEAR_TOP applies only when that activity is already on the stack.
        boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(e -> e.activity().getClass().getName().equals(name));
        // CLEAR_TASK empties the stack; CLEAR_TOP pops down to the matching activity.
        while (!stack.isEmpty() && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                || clearTop && !stack.peek().activity().getClass().getName().equals(name))) {
            destroy(stack.pop());
        }
        // launchMode 0 is standard; any other mode, or SINGLE_TOP, keeps the existing instance and
        // gives it the new intent.
        if (clearTop && ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.activityInfo.launchMode != 0)) {
            stack.peek().controller.newIntent(intent); // resumed by followActivities when stopped
            return;
        }
        // Otherwise the matching instance is destroyed and started again.
        if (clearTop) destroy(stack.pop());
        // The one below is paused and stopped once only; a finishing one is left to
        // followActivities.
        if (!stack.isEmpty() && !stack.peek().stopped && !stack.peek().activity().isFinishing()) {
            stack.peek().controller.pause().stop();
            stack.peek().stopped = true;
        }
        Entry entry = new Entry();
        entry.caller = caller;
        entry.request = request;
        entry.controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
        stack.push(entry);
        entry.controller.setup();
    }

    private static void destroy(Entry e) {
        (e.stopped ? e.controller : e.controller.pause().stop()).destroy();
    }

    /** Starts what the app asked to start, drops finished activities, resumes the one below; true if any. */
    private boolean followActivities() throws Exception {
        boolean changed = false;
        // startActivity records requestCode -1, so only startActivityForResult makes the current
        // top the caller; each start changes the top.
        for (IntentForResult next; !stack.isEmpty()
                && (next = shadowOf(stack.peek().activity()).getNextStartedActivityForResult()) != null; changed = true) {
            start(next.intent, next.requestCode >= 0 ? stack.peek() : null, next);
        }
        // Iterates over a copy because entries are removed in the loop.
        for (Entry e : new ArrayList<>(stack)) {
            if (!e.activity().isFinishing()) continue;
            stack.remove(e);
            destroy(e);
            changed = true;
            // The result is kept only while the caller is still on the stack, and is delivered
            // when it resumes.
            if (e.caller != null && stack.contains(e.caller)) {
                e.caller.results.add(new Object[] {e.request.intent, shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent()});
            }
        }
        Entry top = stack.peek();
        // Results arrive between restart and resume, as onActivityResult comes before onResume on
        // a device.
        if (top != null && top.stopped) { // onRestart, onStart, onActivityResult, onResume
            top.controller.restart();
            for (Object[] r : top.results) shadowOf(top.activity()).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
            top.results.clear();
            top.controller.resume();
            top.stopped = false;
        }
        return changed;
    }

    /** The services that the manifest declares as sync adapters, with their authority and account type. */
    private void readSyncAdapters() throws Exception {
        PackageManager pm = app.getPackageManager();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.content.SyncAdapter");
            while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("sync-adapter")) {
                    syncAdapters.add(new String[] {attr(xml, "contentAuthority"), attr(xml, "accountType"), info.serviceInfo.name});
                }
            }
        }
    }

    private String attr(XmlResourceParser xml, String name) {
        String ns = "http://schemas.android.com/apk/res/android";
        int res = xml.getAttributeResourceValue(ns, name, 0);
        // A reference such as @string/... resolves to its string; otherwise the literal value is
        // used.
        return res != 0 ? app.getString(res) : xml.getAttributeValue(ns, name);
    }

    /** As the system's SyncManager: a sync requested for an account on the device runs the sync adapter. */
    private boolean runSyncs() throws Exception {
        boolean started = false;
        for (String[] adapter : syncAdapters) {
            for (Account account : AccountManager.get(app).getAccountsByType(adapter[1])) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, adapter[0], false);
                String key = account.name + "/" + adapter[0];
                // as the SyncManager, a sync also runs when the account becomes syncable and when auto sync is turned on
                if (status != null && !status.syncAutomatically) systemSyncs.remove(key + "/auto");
                // Non-short-circuit | so both keys are recorded in the same pass.
                boolean system = status != null && !runningSyncs.contains(key) && ((status.state > 0 && systemSyncs.add(key + "/syncable"))
                        | (status.syncAutomatically && systemSyncs.add(key + "/auto")));
                // add() runs last, so a sync already running for this account and authority is
                // never started twice.
                if (status == null || status.syncRequests == 0 && !system || !runningSyncs.add(key)) continue;
                // Requests that arrive during the sync survive the subtraction; the result is
                // clamped at 0.
                int taken = status.syncRequests; // the requests stay pending (isSyncActive) until the sync ends
                Intent bind = new Intent("android.content.SyncAdapter").setClassName(app, adapter[2]);
                Service service = services.get(adapter[2]);
                // One service instance per class, reused for later syncs.
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(adapter[2]).asSubclass(Service.class), bind).create().get();
                    services.put(adapter[2], service);
                }
                System.out.println("(sync requested: running the sync adapter for " + adapter[0] + ")");
                ShadowBinder.setCallingUid(Process.SYSTEM_UID); // a sync adapter takes syncs from the system only
                try {
                    ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(new ISyncContext.Stub() {
                        @Override public void sendHeartbeat() { }
                        @Override public void onFinished(SyncResult result) {
                            status.syncRequests = Math.max(0, status.syncRequests - taken);
                            runningSyncs.remove(key);
                            System.out.println("(sync finished: " + result + ")");
                        }
                    }, adapter[0], account, status.syncExtras == null ? new Bundle() : new Bundle(status.syncExtras));
                } finally {
                    ShadowBinder.setCallingUid(Process.myUid());
                }
                started = true;
            }
        }
        return started;
    }

    /** Enqueued WorkManager work runs when it is due (constraints are taken as met: a connected device). */
    private boolean runWork() throws Exception {
        boolean ran = false;
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            // Only work that is due; the id@time key drives each scheduled run once, while a
            // rescheduled periodic run gets a new time.
            if (work.getNextScheduleTimeMillis() > System.currentTimeMillis()
                    || !drivenWork.add(work.getId() + "@" + work.getNextScheduleTimeMillis())) continue;
            driver.setAllConstraintsMet(work.getId());
            driver.setInitialDelayMet(work.getId());
            // Periodic work also needs its period delay marked as met.
            if (work.getPeriodicityInfo() != null) driver.setPeriodDelayMet(work.getId());
            ran = true;
        }
        return ran;
    }

    /** Runs the main looper (its clock 5x real time) until six rounds bring nothing new, 15 s at most. */
    private void settleAndShow() throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        String before = "";
        for (int quiet = 0; quiet < 6 && !stack.isEmpty() && System.currentTimeMillis() < end; ) {
            // 500 ms of looper time per round against about 100 ms of real sleep gives the 5x
            // clock; six quiet rounds are 3 s on it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // | rather than || so all three run every round.
            boolean changed = followActivities() | runSyncs() | runWork();
            Thread.sleep(100);
            String now = stack.isEmpty() ? "" : String.join("\n", screen());
            quiet = changed || busy() || !now.equals(before) ? 0 : quiet + 1;
            before = now;
        }
        if (stack.isEmpty()) return;
        Activity top = stack.peek().activity();
        System.out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle());
        screen().forEach(System.out::println);
        // Only the latest toast is printed, and only when one is newer than the last screen.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Numbered by shot, e.g. "03-MainActivity.png".
        Path png = SCREENS.resolve(String.format("%02d-%s.png", ++shots, top.getClass().getSimpleName()));
        Files.createDirectories(SCREENS);
        try (OutputStream out = Files.newOutputStream(png)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (" + png + ")");
    }

    /** A sync that has not finished, or the app's code running on another thread. */
    private boolean busy() {
        if (!runningSyncs.isEmpty()) return true;
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // a coroutine's delay() is pending (e.g. the splash's 4 s review): its executor runs on the looper's clock
            if (t.getKey().getName().startsWith("kotlinx.coroutines.DefaultExecutor")) return true;
            // This thread's own frames are skipped so the check does not count itself.
            for (StackTraceElement frame : t.getKey() == Thread.currentThread() ? new StackTraceElement[0] : t.getValue()) {
                String name = frame.getClassName();
                // The host's package is excluded although it sits under the app's.
                if (name.startsWith("com.qualadex.android.") && !name.startsWith("com.qualadex.android.host.")) return true;
            }
        }
        return false;
    }

    // ---- the screen ----

    /** The top activity's windows, topmost (a dialog) first. */
    private List<View> roots() {
        View decor = stack.peek().activity().getWindow().getDecorView();
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Unwraps context wrappers down to the activity.
            Context c = root.getContext(); // a dialog's is the activity; the activity's own decor has another
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // add(0, ...) puts later-listed windows first.
            if ((c == stack.peek().activity() || root == decor) && root.isShown()) roots.add(0, root);
        }
        // With no window shown, the decor still serves as the screen.
        if (roots.isEmpty()) roots.add(decor);
        return roots;
    }

    /** The top window's visible texts, one a line: "* " where a tap reaches something clickable. */
    private List<String> screen() {
        List<String> lines = new ArrayList<>();
        views(roots().get(0)).forEach(v -> {
            String id = idName(v), text = text(v);
            CharSequence hint = v instanceof EditText ? ((EditText) v).getHint() : null;
            // An empty field shows its hint, or "(empty)".
            if (text.isEmpty() && v instanceof EditText) text = "(" + (hint == null ? "empty" : hint) + ")";
            if (text.isEmpty()) return;
            lines.add("  " + (v instanceof EditText ? "[field] " : clickable(v) ? "* " : "") + text
                    + (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "")
                    + (id != null ? "  #" + id : ""));
        });
        // A window over the activity hides the activity's menu.
        Menu menu = roots().size() > 1 ? null : menu();
        StringJoiner items = new StringJoiner(" | ", "  menu: ", "").setEmptyValue("");
        for (int i = 0; menu != null && i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i).getTitle());
        if (items.length() > 0) lines.add(items.toString());
        if (roots().size() > 1) lines.add("  (a window over the activity)");
        return lines;
    }

    private Stream<View> views(View v) {
        // A hidden view drops its subtree.
        if (!v.isShown() || !(v instanceof ViewGroup)) return v.isShown() ? Stream.of(v) : Stream.empty();
        ViewGroup g = (ViewGroup) v;
        Stream<View> all = Stream.of(v);
        for (int i = 0; i < g.getChildCount(); i++) all = Stream.concat(all, views(g.getChildAt(i)));
        return all;
    }

    /** A view in the top window (a dialog takes the touches while it is shown). */
    private View find(Predicate<View> match) {
        return views(roots().get(0)).filter(match).findFirst().orElse(null);
    }

    /** A finger's tap on a view that takes touches, not clicks (e.g. through a gesture detector). */
    private static boolean touch(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        // The view's centre in its own coordinates.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down reads as a tap, not a long press.
        return v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A view's text: a text view's, a web view's page text, else a clickable view's description or text tag. */
    private static String text(View v) {
        // A view that is neither text nor clickable yields no text.
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v instanceof android.webkit.WebView ? pageText((android.webkit.WebView) v)
                : !v.isClickable() ? null : v.getContentDescription() != null ? v.getContentDescription()
                : v.getTag() instanceof String ? (String) v.getTag() : null;
        if ((s == null || s.length() == 0) && v instanceof TextView && v.isClickable()) { // e.g. an icon-only button
            s = v.getContentDescription() != null ? v.getContentDescription() : v.getTag() instanceof String ? (String) v.getTag() : null;
        }
        return s == null ? "" : s.toString().trim();
    }

    private static String pageText(android.webkit.WebView v) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(v).getLastLoadDataWithBaseURL();
        String html = page != null ? page.data : shadowOf(v).getLastLoadData() != null ? shadowOf(v).getLastLoadData().data : null;
        // The head is dropped so title and style text stay out.
        return html == null ? null : Html.fromHtml(html.replaceAll("(?s)<head>.*?</head>", ""), Html.FROM_HTML_MODE_COMPACT).toString();
    }

    private static boolean clickable(View v) {
        // The nearest clickable ancestor decides; a disabled one is not marked.
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) if (v.isClickable()) return v.isEnabled();
        return false;
    }

    private static String idName(View v) {
        try { // only resource ids have a name (a generated id has no package byte)
            // Ids whose top byte is 0, like those from View.generateViewId(), have no entry name.
            return v.getId() == View.NO_ID || (v.getId() >>> 24) == 0 ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The options menu: the toolbar's (AppCompat), else the one Robolectric recorded. */
    private Menu menu() {
        View menuView = find(v -> v instanceof ActionMenuView);
        // AppCompat's toolbar menu comes first; only without one is the recorded options menu
        // used.
        return menuView != null ? ((ActionMenuView) menuView).getMenu() : shadowOf(stack.peek().activity()).getOptionsMenu();
    }

    /** The activity's decor view at 1080x1920, with its dialogs drawn over it. */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        // Draws from the bottom up: the activity first, then each dialog over it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            WindowManager.LayoutParams lp = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? (WindowManager.LayoutParams) root.getLayoutParams() : new WindowManager.LayoutParams();
            boolean full = i == roots.size() - 1;
            // Black at dimAmount opacity: 0.6 gives alpha 153.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor((int) (lp.dimAmount * 255) << 24);
            // The activity fills the screen exactly; a dialog gets exactly the screen only for
            // MATCH_PARENT (-1), else at most the screen.
            root.measure(View.MeasureSpec.makeMeasureSpec(W, full || lp.width == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(H, full || lp.height == -1 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            canvas.save();
            // Centred horizontally, e.g. a 900 px wide dialog sits at 90 px; BOTTOM gravity puts
            // it at the bottom, otherwise it is centred vertically.
            canvas.translate((W - root.getWidth()) / 2f, (lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    ? H - root.getHeight() : (H - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    // ---- files ----

    private static List<Path> list(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            return files.toList();
        }
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path rel = from.relativize(f), target = to.resolve(rel.toString());
                // Cache dirs are skipped both ways.
                if (rel.startsWith("cache") || rel.startsWith("code_cache")) continue;
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
