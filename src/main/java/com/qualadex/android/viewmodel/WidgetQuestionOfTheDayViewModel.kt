/*
 * Picks one practice question per day for the question-of-the-day widget. getData gathers every
 * flashcard of each category behind the flashcard_categories navigation items, once per id and in
 * first-seen order. It then walks back from today for up to DAYS days and gives each day the
 * question at its day number modulo the pool size. QotdData formats each day's date for display
 * when it is built.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.FlashcardAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.Parcelize
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The question of the day for today and the days before it (newest first): each day's question is
 * the practice question at the day's number (days since 1970) modulo the number of questions.
 */
class WidgetQuestionOfTheDayViewModel(
    override val repository: Repository<ArrayList<QotdData>>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel<ArrayList<WidgetQuestionOfTheDayViewModel.QotdData>>() {

    /**
     * The three labels use the device's default locale and are fixed at construction: full weekday
     * with month and day, short weekday, and short month with day.
     */
    class QotdData(val flashcardAsset: FlashcardAsset, val calendar: Calendar) {
        val dayAndDate: String = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(calendar.time)
        val day: String = SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.time)
        val date: String = SimpleDateFormat("MMM d", Locale.getDefault()).format(calendar.time)
    }

    @Parcelize
    class RepositoryImpl : Repository<ArrayList<QotdData>> {
        override suspend fun getData(context: Context): ArrayList<QotdData> {
            val questions = LinkedHashMap<Int, FlashcardAsset>()
            for (item in AssetHelper.loadNavigationItems(context, "flashcard_categories")) {
                for (category in AssetHelper.loadCategories(context, hashSetOf(item.resourceId), "0", null, false, false, false)) {
                    AssetHelper.loadFlashcards(context, category.id, true).forEach { questions.putIfAbsent(it.id, it) }
                }
            }
            val pool = questions.values.toList()
            val result = ArrayList<QotdData>()
            // The day count is capped at the pool size, so the days shown, being consecutive day
            // numbers, fall on distinct indices. An empty pool gives an empty list.
            for (daysAgo in 0 until minOf(DAYS, pool.size)) {
                val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }
                // floorMod keeps the index in range even for a negative day number. With 7
                // questions, day number 100 takes index 2 and the day before takes index 1.
                result += QotdData(pool[Math.floorMod(dayNumber(calendar), pool.size)], calendar)
            }
            return result
        }
    }

    companion object {
        /** How many days the widget shows. */
        const val DAYS = 7

        /** The calendar's local date as days since 1970-01-01. */
        @JvmStatic
        fun dayNumber(calendar: Calendar): Long =
            TimeUnit.MILLISECONDS.toDays(calendar.timeInMillis + calendar.timeZone.getOffset(calendar.timeInMillis))

        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { WidgetQuestionOfTheDayViewModel(this[CREATIONS_EXTRA_REPOSITORY]) }
        }

        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }
    }
}
