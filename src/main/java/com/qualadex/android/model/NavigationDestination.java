/*
 * Gives names to the navigation destination strings and answers group questions about a
 * destination through static checks. Each check calls isOneOf with a fixed list, so a null or
 * unknown destination yields false from every one of them. The groups overlap: QUIZ_GROUPING is in
 * both isQuiz and isQuizGrouping, INTERNAL_QUIZ_GROUPING_REVIEW is in isQuizGrouping and
 * isQuizReview, and INTERNAL_USER_QUIZ_ITEM_QUIZ_STYLE is in isQuiz and isUserQuiz. A caller that
 * branches on several checks in turn therefore gets a result that depends on which check it tests
 * first. The class holds no state and cannot be instantiated.
 */
package com.qualadex.android.model;

import androidx.annotation.Nullable;

/**
 * The navigation destinations a {@link NavigationItemAsset} can point at (its
 * {@code navigation_destination}), and the groups of them that screens ask about.
 * Destinations starting with "internal_" are made by the app itself, never sent by the server.
 */
public final class NavigationDestination {

    // Server destinations
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACHMENTS = "attachments";
    public static final String ATTACHMENT_CATEGORIES = "attachment_categories";
    public static final String CATALOG = "catalog";
    public static final String CONTENT_SOURCE = "content_source";
    public static final String DASHBOARD = "dashboard";
    public static final String DASHBOARD_GROUP = "dashboard_group";
    public static final String DISCUSSIONS = "discussions";
    public static final String FLASHCARDS = "flashcards";
    public static final String FLASHCARD_CATEGORIES = "flashcard_categories";
    public static final String FLASHCARD_QUICKSTART = "flashcard_quickstart";
    public static final String LEARNING_MODULE_CATEGORIES = "learning_module_categories";
    public static final String NAVIGATION_GROUP = "navigation_group";
    public static final String PROGRESS = "progress";
    public static final String PROGRESS_GROUPING = "progress_grouping";
    public static final String PURCHASE_ORDER = "purchase_order";
    public static final String QUESTION_OF_THE_DAY = "qotd";
    public static final String QUIZ = "quiz";
    public static final String QUIZZES = "quizzes";
    public static final String QUIZ_CATEGORIES = "quiz_categories";
    public static final String QUIZ_GROUPING = "quiz_grouping";
    public static final String SCENARIO = "scenario";
    public static final String SCENARIO_CATEGORIES = "scenario_categories";
    public static final String SEARCH = "search";
    public static final String TERMINOLOGY = "terminology";
    public static final String TERM_CATEGORIES = "term_categories";
    public static final String TOPIC = "topic";
    public static final String TOPICS = "topics";
    public static final String TOPIC_CATEGORIES = "topic_categories";
    public static final String UPGRADE = "upgrade";
    public static final String BROADCAST_UPGRADE_SCREEN = "broadcast_upgrade_screen";
    public static final String USER_ACCOUNT = "user_account";
    public static final String USER_QUIZZES = "user_quizzes";

    // App destinations
    public static final String INTERNAL_ASSISTANT_CHAT = "internal_assistant_chat";
    public static final String INTERNAL_CHECKLIST = "internal_checklist";
    public static final String INTERNAL_CUSTOM_QUIZ_REVIEW = "internal_custom_quiz_review";
    public static final String INTERNAL_DISCUSSION_FLASHCARD = "internal_discussion_flashcard";
    public static final String INTERNAL_LEARNING_MODULE_ASSET = "internal_learning_module_asset";
    public static final String INTERNAL_QUIZ_GROUPING_REVIEW = "internal_quiz_grouping_review";
    public static final String INTERNAL_QUIZ_REVIEW = "internal_quiz_review";
    public static final String INTERNAL_SCENARIO_REVIEW = "internal_scenario_review";
    public static final String INTERNAL_STUDY_GOAL = "internal_study_goal";
    /**
     * None of the checks below lists INTERNAL_UNDEFINED, so every one of them returns false for
     * it.
     */
    public static final String INTERNAL_UNDEFINED = "internal_undefined";
    public static final String INTERNAL_USER_QUIZ_BUILDER = "internal_user_quiz_builder";
    public static final String INTERNAL_USER_QUIZ_ITEM_QUESTIONS_STYLE = "internal_user_quiz_item_questions_style";
    public static final String INTERNAL_USER_QUIZ_ITEM_QUIZ_STYLE = "internal_user_quiz_item_quiz_style";

    /**
     * Private, so the class is only a holder of constants and static checks.
     */
    private NavigationDestination() {
    }

    /**
     * Returns true when destination equals one of the listed values. The loop calls
     * value.equals(destination), so the listed values must not be null, while a null destination
     * skips the loop and returns false. Matching is exact and case-sensitive, so "Quiz" does not
     * match QUIZ, and an empty list always gives false.
     */
    private static boolean isOneOf(@Nullable String destination, String... destinations) {
        if (destination != null) {
            for (String value : destinations) {
                if (value.equals(destination)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Attachment lists and single attachments. */
    public static boolean isAttachment(@Nullable String destination) {
        return isOneOf(destination, ATTACHMENT, ATTACHMENTS, ATTACHMENT_CATEGORIES);
    }

    /** Practice question (flashcard) destinations, the question of the day not included. */
    public static boolean isFlashcard(@Nullable String destination) {
        return isOneOf(destination, FLASHCARDS, FLASHCARD_CATEGORIES, FLASHCARD_QUICKSTART);
    }

    public static boolean isLearningModule(@Nullable String destination) {
        // Accepts the app-made INTERNAL_LEARNING_MODULE_ASSET alongside the server's category
        // destination.
        return isOneOf(destination, LEARNING_MODULE_CATEGORIES, INTERNAL_LEARNING_MODULE_ASSET);
    }

    /** A practice question answered on its own: not a quiz, scenario, term, user quiz or QOTD. */
    public static boolean isPlainPracticeQuestion(@Nullable String destination) {
        // Uses the same set as isFlashcard. The question of the day, quizzes and the other kinds
        // are left out only because that set does not list them.
        return isFlashcard(destination);
    }

    public static boolean isQuestionOfTheDay(@Nullable String destination) {
        // Checks a single value: for "qotd" this returns true, while isFlashcard returns false for
        // the same string.
        return isOneOf(destination, QUESTION_OF_THE_DAY);
    }

    /** Quizzes, quiz groupings and user quizzes taken in quiz (test) style. */
    public static boolean isQuiz(@Nullable String destination) {
        // The quiz-style user quiz counts as a quiz, but INTERNAL_USER_QUIZ_ITEM_QUESTIONS_STYLE
        // does not. No review destination is listed, so isQuiz(INTERNAL_QUIZ_REVIEW) is false.
        return isOneOf(destination, QUIZ, QUIZZES, QUIZ_CATEGORIES, QUIZ_GROUPING, INTERNAL_USER_QUIZ_ITEM_QUIZ_STYLE);
    }

    public static boolean isQuizGrouping(@Nullable String destination) {
        // Covers both taking and reviewing a grouping: INTERNAL_QUIZ_GROUPING_REVIEW is true here
        // and in isQuizReview, but false in isQuiz.
        return isOneOf(destination, QUIZ_GROUPING, INTERNAL_QUIZ_GROUPING_REVIEW);
    }

    /** Reviewing a finished quiz, quiz grouping or user quiz. */
    public static boolean isQuizReview(@Nullable String destination) {
        return isOneOf(destination, INTERNAL_QUIZ_REVIEW, INTERNAL_QUIZ_GROUPING_REVIEW, INTERNAL_CUSTOM_QUIZ_REVIEW);
    }

    public static boolean isScenario(@Nullable String destination) {
        // The scenario review destination is kept apart: isScenario(INTERNAL_SCENARIO_REVIEW) is
        // false, and only isScenarioReview accepts it.
        return isOneOf(destination, SCENARIO, SCENARIO_CATEGORIES);
    }

    public static boolean isScenarioReview(@Nullable String destination) {
        return isOneOf(destination, INTERNAL_SCENARIO_REVIEW);
    }

    public static boolean isTerminology(@Nullable String destination) {
        return isOneOf(destination, TERMINOLOGY, TERM_CATEGORIES);
    }

    /** Destinations that open the upgrade (subscription) screen. */
    public static boolean isUpgradeDestination(@Nullable String destination) {
        return isOneOf(destination, UPGRADE, BROADCAST_UPGRADE_SCREEN);
    }

    /** A user-built (custom) quiz, in either style. */
    public static boolean isUserQuiz(@Nullable String destination) {
        // Either user quiz style matches here, but only the quiz style also passes isQuiz.
        return isOneOf(destination, INTERNAL_USER_QUIZ_ITEM_QUIZ_STYLE, INTERNAL_USER_QUIZ_ITEM_QUESTIONS_STYLE);
    }
}
