package com.qualadex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.qualadex.android.model.AnswerAsset;
import com.qualadex.android.model.AttachmentAsset;
import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.DeckAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.NavigationItemAsset;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.text.CaseUtils;

public final class Utils {

    /** The app's deep links: qualadexptce://HOST..., the admin sign-in link with host admin_login. */
    public static final String DEEPLINK_SCHEME = "qualadexptce";
    public static final String DEEPLINK_HOST_ADMIN_LOGIN = "admin_login";

    private Utils() {
    }

    public static boolean isDeeplinkUri(@Nullable Uri uri) {
        // The scheme must match exactly, case included; a null uri is never a deep link.
        return uri != null && DEEPLINK_SCHEME.equals(uri.getScheme());
    }

    public static boolean isAdminLoginDeeplinkUri(@Nullable Uri uri) {
        return isDeeplinkUri(uri) && DEEPLINK_HOST_ADMIN_LOGIN.equals(uri.getHost());
    }

    /**
     * Where downloaded images are kept: the app's own pictures folder, or null when storage is not
     * available.
     */
    @Nullable
    public static File getExternalStorageImageDirectory(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A null directory (no storage) is returned as is; a folder that cannot be created also
        // gives null.
        if (directory != null && !directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    /**
     * Writes the bitmap as a PNG to path; true when it was written.
     */
    public static boolean saveImage(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so quality 100 has no effect; the stream closes whether or not
            // compress succeeds.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Debug.e(e);
            return false;
        }
    }

    /** When the app was first installed, in seconds (as the server's reset times); 0 when unknown. */
    public static long getAppInstallTime(Context context) {
        try {
            // firstInstallTime is in milliseconds: 1,700,000,000,123 gives 1,700,000,000.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime / 1000;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The device's maker and model, e.g. "Google Pixel 8". */
    public static String getDeviceName() {
        String model = Build.MODEL;
        // Case-insensitive prefix test, so the maker is not doubled: maker "Acme" with model "acme
        // X1" gives "acme X1", and with model "X1" gives "Acme X1".
        return model.regionMatches(true, 0, Build.MANUFACTURER, 0, Build.MANUFACTURER.length())
                ? model : Build.MANUFACTURER + " " + model;
    }

    /**
     * The SHA-1 digest of text, as lower-case hex.
     */
    public static String SHA1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter prints a negative byte as its unsigned value (-1 is ff), so each byte
                // gives exactly two digits and the result has 40.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The deep link that opens the navigation item: qualadexptce://DESTINATION?id=RESOURCE_ID. */
    public static Uri createDeeplinkUri(@NonNull NavigationItemAsset item) {
        // The destination becomes the host, where isAdminLoginDeeplinkUri reads it; resource id 0
        // still adds id=0.
        return new Uri.Builder().scheme(DEEPLINK_SCHEME).authority(item.getNavigationDestination())
                .appendQueryParameter("id", String.valueOf(item.getResourceId())).build();
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Shows the soft keyboard for view. */
    public static void showKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the soft keyboard from view's window. */
    public static void hideKeyboard(Context context, View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Gives target the dashboard name ("key_dashboard_name") that source carries, if any. */
    public static void copyDashboardNameBundleExtra(@NonNull NavigationItemAsset source,
            @NonNull NavigationItemAsset target) {
        String name = source.getExtraBundle().getString("key_dashboard_name");
        if (name != null) {
            target.getExtraBundle().putString("key_dashboard_name", name);
        }
    }

    /** The image of an image attachment: its large one at a scale above 1 when it has one; null for other media. */
    @Nullable
    public static String getImagePreviewUrl(Context context, AttachmentAsset attachment, int scale) {
        String type = attachment.getContentContentType();
        if (type == null || !type.startsWith("image/")) {
            return null;
        }
        // A scale above 1 prefers the large image and falls back to the regular one.
        return scale > 1 && attachment.getLargeContentUrl() != null ? attachment.getLargeContentUrl() : attachment.getContentUrl();
    }

    /** ISO 8601 text of the calendar's date (yyyy-MM-dd) and/or time (HH:mm:ssXXX), joined by 'T'. */
    public static String formatCalendarAsISO8601(Calendar calendar, boolean withDate, boolean withTime) {
        // withTime alone gives e.g. 14:05:09+02:00, and XXX writes Z for a zero offset; with
        // neither flag the pattern and the text are empty.
        String pattern = (withDate ? "yyyy-MM-dd" : "") + (withDate && withTime ? "'T'" : "") + (withTime ? "HH:mm:ssXXX" : "");
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Formatted in the calendar's zone, not the device's, so the offset matches its fields.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** The id of the app's drawable of that name; 0 when there is none. */
    public static int getResourceDrawableFromString(Context context, String name) {
        // Looked up by name at run time, so a renamed drawable gives 0 rather than a build error.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** The family (the default one when null) at the weight (100-900); style's italic bit is kept. */
    public static Typeface createTypeface(@Nullable Typeface family, int weight, int style) {
        // Bold comes only from the weight (e.g. 700); the italic bit is the only part of style
        // used.
        return Typeface.create(family != null ? family : Typeface.DEFAULT, weight,
                (style & Typeface.ITALIC) != 0);
    }

    /** A media length as m:ss, or h:mm:ss from an hour on. */
    public static String getAttachmentDurationString(int seconds) {
        // 3725 seconds gives "1:02:05", 3599 gives "59:59", 125 gives "2:05".
        return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** In an app sold in tiered pricing, the navigation items that product var "hidden_nav_item_ids_tiered_users" hides. */
    @NonNull
    public static Set<Integer> getHiddenNavItemIdsTieredUsers(Context context) {
        Set<Integer> ids = new HashSet<>();
        // Bad JSON or an id that is not an integer is logged and ends the loop; ids added before
        // that stay.
        if ("Tiered Pricing".equals(com.qualadex.android.model.App.getInstance(context).getPurchaseOrderTypeName())) {
            try {
                for (JsonElement id : JsonParser.parseString(
                        AssetHelper.loadProductVar(context, "hidden_nav_item_ids_tiered_users", "[]")).getAsJsonArray()) {
                    ids.add(id.getAsInt());
                }
            } catch (RuntimeException e) {
                Debug.w(e);
            }
        }
        return ids;
    }

    /** The list in consecutive parts of at most size elements. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        // size must be above 0, since 0 never advances i. Five elements in parts of 2 give 2, 2,
        // 1. The parts are subList views, so a structural change to list invalidates them.
        for (int i = 0; i < list.size(); i += size) {
            parts.add(list.subList(i, Math.min(list.size(), i + size)));
        }
        return parts;
    }

    /** "N items" when all are owned, else "A of T items available". */
    public static String getStatusText(Context context, String singular, String plural, int purchased, int total) {
        String noun = total == 1 ? singular : plural;
        // Purchased at or above total reads as all owned; the singular is used only for a total of
        // 1, so "0 of 1 item" but "2 of 3 items".
        return purchased >= total ? context.getString(R.string.category_status, total, noun)
                : context.getString(R.string.category_status_partial_free, purchased, total, noun);
    }

    /** Opens the deck's cards as questions. */
    public static void openDeckAsset(Context context, DeckAsset deck) {
        NavigationItemAsset item = new NavigationItemAsset();
        item.setName(deck.getTitle());
        item.setNavigationDestination("flashcards");
        // context must be an Activity, or the cast throws.
        FragmentFactory.setFragment((Activity) context, item, deck.getCards());
    }

    /** Adds the navigation item's extras that are texts, numbers or flags to the analytics properties. */
    public static void addBundleExtras(@NonNull NavigationItemAsset item,
            @NonNull Map<String, String> properties) {
        for (String key : item.getExtraBundle().keySet()) {
            Object value = item.getExtraBundle().get(key);
            // Other values, such as bundles, lists and parcelables, are left out.
            if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean) {
                properties.put(key, value.toString());
            }
        }
    }

    /** Opens the web page in the browser, if the device has one; source names the screen it was opened from. */
    public static void openUrlInCustomTabs(Context context, String url, String source) {
        Debug.v("url: %s, source: %s", url, source);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // With no app to view the link, nothing opens and nothing is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    // ---- Questions: the answer layouts and checks of each question type ----

    /** Bowtie answers by column, "1" actions, "2" the condition, "3" parameters: sort_order / 100. */
    public static Map<String, ArrayList<AnswerAsset>> getAnswerMapForBowtie(List<AnswerAsset> answers) {
        return getAnswerMapByHundreds(answers);
    }

    /** Cloze / Dropdown answers by dropdown: sort_order / 100 is the n of its [[n]] in the question. */
    public static Map<String, ArrayList<AnswerAsset>> getAnswerMapForCloseDropdown(List<AnswerAsset> answers) {
        return getAnswerMapByHundreds(answers);
    }

    private static Map<String, ArrayList<AnswerAsset>> getAnswerMapByHundreds(List<AnswerAsset> answers) {
        // Keys compare as numbers, so "10" comes after "9"; string order would put it right after
        // "1". A key that is not a number throws.
        Map<String, ArrayList<AnswerAsset>> groups = new TreeMap<>((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        for (AnswerAsset answer : answers) {
            // Sort_order 205 falls in group "2" and 1203 in "12"; within a group, answers keep
            // their list order.
            groups.computeIfAbsent(String.valueOf(answer.getOrder() / 100), k -> new ArrayList<>()).add(answer);
        }
        return groups;
    }

    /** The answers a bowtie column takes: 2 actions, 1 condition, 2 parameters (0: no such column). */
    public static int getNumRequiredAnswersForBowtieColumn(int column) {
        // A column other than 1, 2 or 3 takes 0 answers.
        return column == 2 ? 1 : column == 1 || column == 3 ? 2 : 0;
    }

    /** The ids of the selected answers, in list order (an ordered response's placed order). */
    public static int[] createSelectedAnswersIds(List<AnswerAsset> answers) {
        return answers.stream().filter(AnswerAsset::isSelected).mapToInt(AnswerAsset::getId).toArray();
    }

    /**
     * Whether the answer given is right; null when the question has no answers. Numeric entries
     * (the raw answer data, a number or a fraction) match the answer's number; a hotspot tap ("x y"
     * in the image's pixels) lies in a correct answer's region ("left top right bottom"); an ordered
     * response is in sort_order; each matrix grid row has one cell, the first for a correct answer;
     * every other type selects exactly the correct answers.
     */
    @Nullable
    public static Boolean isAnsweredCorrectly(Context context, FlashcardAsset flashcard) {
        List<AnswerAsset> answers = flashcard.getAnswers();
        if (answers == null || answers.isEmpty()) {
            return null;
        }
        FlashcardState state = flashcard.getFlashcardState();
        // No state or no answer data is an empty answer, which parses as NaN and never matches a
        // number.
        String raw = state != null && state.getRawAnswerData() != null ? state.getRawAnswerData().trim() : "";
        // String.valueOf turns a null type into "null", which falls to the default case instead of
        // throwing.
        switch (String.valueOf(flashcard.getQuestionType())) {
            case "Numeric Entry":
            case "Fractional Numeric Entry":
                // NaN on either side makes the comparison false. "25/2" matches 12.5, but "0.3333"
                // does not match "1/3".
                return Math.abs(parseNumber(raw) - parseNumber(answers.get(0).getChoice())) < 1e-9;
            case "Hotspot":
                // The tap must be exactly two numbers and a region exactly four; points on an edge
                // count as inside.
                String[] point = raw.split("\\s+");
                for (AnswerAsset answer : answers) {
                    String[] box = answer.getChoice().trim().split("\\s+");
                    if (answer.isCorrect() && point.length == 2 && box.length == 4) {
                        double x = parseNumber(point[0]), y = parseNumber(point[1]);
                        if (x >= parseNumber(box[0]) && y >= parseNumber(box[1]) && x <= parseNumber(box[2]) && y <= parseNumber(box[3])) {
                            return true;
                        }
                    }
                }
                return false;
            case "Ordered Response":
                // The list is in the order the user placed; sort_order must strictly rise, so two
                // equal sort_orders are never right.
                for (int i = 1; i < answers.size(); i++) {
                    if (answers.get(i - 1).getOrder() >= answers.get(i).getOrder()) {
                        return false;
                    }
                }
                return true;
            case "Matrix Grid":
                for (AnswerAsset answer : answers) {
                    List<Boolean> cells = answer.getMatrixGridSelected();
                    // The first cell is the correct column: a correct answer must select only it,
                    // and any other answer exactly one other cell.
                    if (cells == null || cells.isEmpty() || Collections.frequency(cells, true) != 1 || cells.get(0) != answer.isCorrect()) {
                        return false;
                    }
                }
                return true;
            default:
                // Unselected answers count too, so an extra pick or a missed correct answer fails.
                return answers.stream().allMatch(answer -> answer.isSelected() == answer.isCorrect());
        }
    }

    /** A number typed as "12.5", "1,000" or "25/2"; NaN for anything else. */
    public static double parseNumber(@Nullable String text) {
        try {
            // Commas are dropped as thousands separators: "1,000" is 1000, and "1,5" becomes 15.
            String value = text == null ? "" : text.replace(",", "").trim();
            int slash = value.indexOf('/');
            // A slash at index 0 is not a fraction and fails to parse; "25/2" gives 12.5, "1/0"
            // gives Infinity, and "1/2/3" gives NaN.
            return slash > 0 ? Double.parseDouble(value.substring(0, slash)) / Double.parseDouble(value.substring(slash + 1))
                    : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A shuffled copy of the flashcards (a quiz's new order). */
    public static ArrayList<FlashcardAsset> randomizeFlashcards(Context context, ArrayList<FlashcardAsset> flashcards) {
        ArrayList<FlashcardAsset> shuffled = new ArrayList<>(flashcards);
        // Copied first, so the caller's list keeps its order.
        Collections.shuffle(shuffled);
        return shuffled;
    }

    /** The analytics properties of an event about a flashcard: its id, type and category. */
    public static HashMap<String, String> getFlashcardEventProperties(Context context, FlashcardAsset flashcard) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put(context.getString(R.string.property_asset_id), String.valueOf(flashcard.getId()));
        properties.put(context.getString(R.string.property_asset_type), flashcard.getType());
        properties.put(context.getString(R.string.property_category_id), String.valueOf(flashcard.getCategoryId()));
        return properties;
    }

    /** The category for a support email, as an HTML paragraph; empty without one. */
    public static String generateCategoryPathString(Context context, @Nullable CategoryAsset category) {
        return category == null || category.getName() == null ? ""
                : "<p>" + context.getString(R.string.property_category_name) + ": " + category.getName() + "</p>";
    }

    /** The app, device and user for a support email, as an HTML paragraph. */
    public static String getAppAndDeviceInfo(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return String.format(Locale.US, "<p>%s %s, Android %s, %s, user %d</p>", context.getPackageName(), version,
                Build.VERSION.RELEASE, getDeviceName(), UserHelper.getActiveUser(context));
    }

    /** Today, the day of the question of the day; at midnight when startOfDay. */
    public static Calendar getQuestionOfTheDayCalendar(boolean startOfDay) {
        // Current time in the device's time zone.
        Calendar calendar = Calendar.getInstance();
        if (startOfDay) {
            // HOUR_OF_DAY, not HOUR, so an afternoon call gets midnight rather than noon.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        return calendar;
    }

    /** The text in lower camel case, words split at the delimiter: "exam_date" with '_' is "examDate". */
    public static String convertToCamelcase(String text, char delimiter) {
        // Null stays null. CaseUtils lowercases the whole text first, so "EXAM_DATE" also gives
        // "examDate".
        return text == null ? null : CaseUtils.toCamelCase(text, false, delimiter);
    }

    /** Opens the user's mail app on a message to the product's support address. */
    public static final class SupportEmailIntentBuilder {
        private final Activity activity;
        @Nullable
        private String body;

        public SupportEmailIntentBuilder(Activity activity) {
            this.activity = activity;
        }

        /** The message, HTML. */
        public void setBody(@Nullable String body) {
            this.body = body;
        }

        public void startIntent() {
            com.qualadex.android.model.App app = com.qualadex.android.model.App.getInstance(activity);
            // Without a product email the mailto: has no address, and the user fills it in.
            String email = app.getProductEmail() != null ? app.getProductEmail() : "";
            // ACTION_SENDTO with a mailto: uri resolves only to apps that send mail.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
                    .putExtra(Intent.EXTRA_SUBJECT, app.getProductName());
            if (body != null) {
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
            }
            // With no mail app, the failure is logged and nothing is shown.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Debug.e(e);
            }
        }
    }
}
