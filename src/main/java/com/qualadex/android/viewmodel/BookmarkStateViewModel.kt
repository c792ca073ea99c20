/*
 * Reads or sets the bookmark of one flashcard through a view model and its repository. loadData
 * writes the flashcard, category and wanted value into the repository, which must be a
 * RepositoryImpl, then starts the load. getData takes the last matching bookmark row and either
 * returns it or builds a new row. The repository reaches the view model through the creation
 * extras that Factory reads, so creationExtras must be passed when the view model is created.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.qualadex.android.AssetHelper
import com.qualadex.android.Debug
import com.qualadex.android.UserHelper
import com.qualadex.android.model.BookmarkState
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Whether the user bookmarked (marked important) a flashcard: its newest bookmark row, deleted when
 * it is not. Asked to set it, a changed value is stored as a new row, which the sync uploads.
 */
class BookmarkStateViewModel(override val repository: Repository<BookmarkState>?) : BaseViewModel<BookmarkState>() {

    /** favorite: true or false sets the bookmark, null only reads it. */
    fun loadData(context: Context, assetId: Int, categoryId: Int, favorite: Boolean?) {
        (repository as RepositoryImpl).let {
            // getData reads these fields, so they are set before onLoadData starts the load.
            it.assetId = assetId
            it.categoryId = categoryId
            it.favorite = favorite
            onLoadData(context)
        }
    }

    @Parcelize
    class RepositoryImpl : Repository<BookmarkState>, Parcelable {
        /**
         * Not parcelled, since they hold only the current request set by loadData.
         */
        @IgnoredOnParcel var assetId: Int = 0
        @IgnoredOnParcel var categoryId: Int = 0
        @IgnoredOnParcel var favorite: Boolean? = null

        override suspend fun getData(context: Context): BookmarkState {
            val current = AssetHelper.loadBookmarkStates(context.contentResolver, null, false)
                    .lastOrNull { it.assetId == assetId && it.assetType.equals(ASSET_TYPE, true) }
            val wanted = favorite
            Debug.v("flashcard: %d, category: %d, bookmarked: %s, set: %s", assetId, categoryId, current?.isDeleted?.not(), wanted)
            // Returns without saving when only reading or when the row already matches. For
            // example, wanting true while isDeleted is false returns that row. Reading with no row
            // returns an unsaved deleted state.
            if (wanted == null || (current != null && current.isDeleted != wanted)) {
                return current ?: newState(context, true)
            }
            // Otherwise builds a new row whose deleted flag is the opposite of wanted. It is saved
            // unless there is no row and false was asked, in which case the deleted state is
            // returned unstored.
            return newState(context, !wanted).also {
                if (current != null || wanted) AssetHelper.saveState(context, it)
            }
        }

        private fun newState(context: Context, deleted: Boolean) = BookmarkState().apply {
            assetId = this@RepositoryImpl.assetId
            assetType = ASSET_TYPE
            isDeleted = deleted
            userId = UserHelper.getActiveUser(context)
            mobileCreatedAt = System.currentTimeMillis()
            isSynced = false
        }
    }

    companion object {
        const val ASSET_TYPE = "Flashcard"

        /**
         * Key under which creationExtras stores the repository for Factory's initializer to read.
         */
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val Factory: ViewModelProvider.Factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(BookmarkStateViewModel::class) { BookmarkStateViewModel(this[CREATIONS_EXTRA_REPOSITORY]) }
        }.build()

        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }
    }
}
