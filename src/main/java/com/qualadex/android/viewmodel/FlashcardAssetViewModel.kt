package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.google.gson.JsonParser
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.model.FlashcardAsset
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * The flashcard of a question page as stored now: with the user's newest state in the category of
 * its current one, and what an answered state holds put back on its answers (selections, an
 * ordered response's order, matrix grid cells), so the answer can be shown again.
 */
class FlashcardAssetViewModel(override val repository: Repository<FlashcardAsset>?) : BaseViewModel<FlashcardAsset>() {

    /** reload: read it from the database (else the flashcard as given); restoreAnswers: put an answered state back on the answers. */
    fun loadData(context: Context, flashcardAsset: FlashcardAsset, destination: String?, reload: Boolean, restoreAnswers: Boolean) {
        (repository as RepositoryImpl).let {
            // All four are set before onLoadData so that getData reads this call's values.
            it.flashcardAsset = flashcardAsset
            it.destination = destination
            it.reload = reload
            it.restoreAnswers = restoreAnswers
            onLoadData(context)
        }
    }

    @Parcelize
    class RepositoryImpl : Repository<FlashcardAsset>, Parcelable {
        /**
         * Not parceled. A restored repository has no flashcard, so getData returns no value.
         * reload and restoreAnswers then fall back to true.
         */
        @IgnoredOnParcel var flashcardAsset: FlashcardAsset? = null
        @IgnoredOnParcel var destination: String? = null
        @IgnoredOnParcel var reload: Boolean = true
        @IgnoredOnParcel var restoreAnswers: Boolean = true

        override suspend fun getData(context: Context): FlashcardAsset? {
            val given = flashcardAsset ?: return null
            Debug.v("flashcard: %d, destination: %s", given.id, destination)
            // a flashcard that is not stored (or no longer) stays as it was given
            val flashcard = if (reload) AssetHelper.loadFlashcard(context, null, given.id,
                    given.flashcardState?.categoryId ?: given.categoryId, false, false) ?: given else given
            // When not reloaded, this changes the given flashcard object itself.
            if (restoreAnswers) {
                restoreAnswers(flashcard)
            }
            return flashcard
        }
    }

    companion object {
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val Factory: ViewModelProvider.Factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(FlashcardAssetViewModel::class) { FlashcardAssetViewModel(this[CREATIONS_EXTRA_REPOSITORY]) }
        }.build()

        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }

        /** Puts the answer of the flashcard's answered state back on its answers; an unanswered one is left as it is. */
        @JvmStatic
        fun restoreAnswers(flashcard: FlashcardAsset) {
            val state = flashcard.flashcardState ?: return
            val answers = flashcard.answers ?: return
            // A null correct marks an unanswered state, which is left untouched.
            if (state.correct == null) return
            // With no selected answers, every answer ends up deselected.
            val ids = state.selectedAnswers ?: IntArray(0)
            answers.forEach { it.isSelected = ids.contains(it.id) }
            when (flashcard.questionType) {
                "Ordered Response" -> answers.sortBy { ids.indexOf(it.id) }
                "Matrix Grid" -> runCatching {
                    JsonParser.parseString(state.rawAnswerData).asJsonArray.forEach { row ->
                        val id = row.asJsonObject.get("answer_id").asInt
                        answers.find { it.id == id }?.matrixGridSelected =
                                ArrayList(row.asJsonObject.getAsJsonArray("selected").map { it.asBoolean })
                    }
                }
            }
        }
    }
}
