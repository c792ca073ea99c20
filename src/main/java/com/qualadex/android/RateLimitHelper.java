package com.qualadex.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.qualadex.android.model.CategoryAsset;
import com.qualadex.android.model.FlashcardAsset;
import com.qualadex.android.model.NavigationDestination;
import com.qualadex.android.model.QuestionsAnsweredCountState;
import com.qualadex.android.model.UserAsset;

import java.util.List;

/**
 * The free-credit model: an unpaid user may answer as many questions a day as product var
 * {@code rate_limit_daily_credits} says (0 or missing: no limit) on the rate-limited destinations
 * (practice questions, quizzes, scenarios). Each answer there takes a credit; with none left, the
 * free categories of those destinations are locked until the next day. Set per session by
 * {@link #initUserSession}; the credits used are kept per user and day.
 */
public final class RateLimitHelper {

    static final String PRODUCT_VAR_DAILY_CREDITS = "rate_limit_daily_credits";
    /**
     * The user id in the key keeps a counter per user; 0 when no one is signed in.
     */
    private static final String PREF_USED_CREDITS = "pref_rate_limit_used_credits_%1$d";
    private static final String PREF_USED_CREDITS_DAY = "pref_rate_limit_used_credits_day_%1$d";

    private static boolean enabled;
    private static int totalCredits;
    private static int userId;
    private static int usedCredits;
    @Nullable
    private static String usedCreditsDay;

    private RateLimitHelper() {
    }

    /** Starts the session of the user (null: no one), reading the credits and those used today. */
    public static synchronized void initUserSession(@NonNull Context context, @Nullable UserAsset user) {
        // Paid users and no user get 0 credits, which turns the limit off; a negative var is
        // clamped to 0.
        totalCredits = user != null && !user.isPaid() ? Math.max(0, AssetHelper.loadProductVar(context, PRODUCT_VAR_DAILY_CREDITS, 0)) : 0;
        enabled = totalCredits > 0;
        userId = user != null ? user.getId() : 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        usedCredits = preferences.getInt(String.format(PREF_USED_CREDITS, userId), 0);
        usedCreditsDay = preferences.getString(String.format(PREF_USED_CREDITS_DAY, userId), null);
        Debug.v("enabled: %b, totalCredits: %d, remaining: %d", enabled, totalCredits, getRemainingCredits());
    }

    public static synchronized boolean getRateLimitEnabled() {
        return enabled;
    }

    /** The credits of a day; 0 when the limit is off. */
    public static synchronized int getTotalCredits() {
        return totalCredits;
    }

    private static String today() {
        return QuestionsAnsweredCountState.getFormattedDate(System.currentTimeMillis());
    }

    private static int getRemainingCredits() {
        // A stored day other than today means all credits are back: total 10 with 4 used today
        // leaves 6, with 4 used yesterday 10; more used than total gives 0.
        return today().equals(usedCreditsDay) ? Math.max(0, totalCredits - usedCredits) : totalCredits;
    }

    public static boolean isRateLimitedDestination(@Nullable String destination) {
        return NavigationDestination.isFlashcard(destination) || NavigationDestination.isQuiz(destination)
                || NavigationDestination.isScenario(destination);
    }

    /** With no credits left today, locks the categories of a rate-limited destination that are not bought. */
    public static synchronized void checkRateLimit(@Nullable String destination, @NonNull List<? extends CategoryAsset> categories) {
        // Nothing is locked while the limit is off, the destination is not limited or a credit
        // remains.
        if (!enabled || !isRateLimitedDestination(destination) || getRemainingCredits() > 0) {
            return;
        }
        for (CategoryAsset category : categories) {
            // Bought categories stay open; the others only lose their free flag, on the objects
            // passed in.
            if (!category.isPurchaseOrderPremiumPurchased()) {
                category.setPurchaseOrderFree(false);
            }
        }
    }

    /** Takes a credit for a question answered on a rate-limited destination. */
    public static synchronized void questionAnswered(@NonNull Context context, @NonNull FlashcardAsset flashcard, @Nullable String destination) {
        if (!enabled || !isRateLimitedDestination(destination)) {
            return;
        }
        String today = today();
        // The first answer of a new day restarts the count at 1.
        usedCredits = today.equals(usedCreditsDay) ? usedCredits + 1 : 1;
        usedCreditsDay = today;
        // apply writes asynchronously; the static fields already hold the new values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(String.format(PREF_USED_CREDITS, userId), usedCredits)
                .putString(String.format(PREF_USED_CREDITS_DAY, userId), today)
                .apply();
        Debug.v("flashcard: %d, remaining credits: %d", flashcard.getId(), getRemainingCredits());
    }
}
