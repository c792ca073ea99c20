/*
 * Fetches discussion entries from the server through a repository handed in with creation extras.
 * loadData targets one flashcard and loadUserData the active user's own entries; both set fields
 * on the repository before starting the load. The result carries the parsed entries and whether
 * the request succeeded. A failed request gives an empty list with successful false, so callers
 * can tell it apart from an empty discussion.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.qualadex.android.AssetFactory
import com.qualadex.android.AssetHelper
import com.qualadex.android.DiscussionHelper
import com.qualadex.android.UserHelper
import com.qualadex.android.model.DiscussionAsset
import com.qualadex.android.model.FlashcardAsset
import com.qualadex.android.network.NetworkClient
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * The comments on a flashcard, each with its replies, or the active user's own comments and replies,
 * newest first, from the server; none when it can't be reached.
 */
class DiscussionViewModel(override val repository: Repository<DiscussionData>?) : BaseViewModel<DiscussionViewModel.DiscussionData>() {

    class DiscussionData(val discussionAssets: ArrayList<DiscussionAsset>, val successful: Boolean)

    fun loadData(context: Context, flashcardAsset: FlashcardAsset) {
        (repository as RepositoryImpl).let {
            it.flashcardId = flashcardAsset.id
            onLoadData(context)
        }
    }

    fun loadUserData(context: Context) {
        (repository as RepositoryImpl).let {
            // userComments stays true for later loads on this repository and takes precedence over
            // flashcardId when the URL is built.
            it.userComments = true
            onLoadData(context)
        }
    }

    @Parcelize
    class RepositoryImpl : Repository<DiscussionData>, Parcelable {
        /**
         * Both fields are left out of the parcel, so a restored repository starts at flashcard 0
         * in flashcard mode.
         */
        @IgnoredOnParcel var flashcardId: Int = 0
        @IgnoredOnParcel var userComments: Boolean = false

        override suspend fun getData(context: Context): DiscussionData {
            // The query string is "?mine=true" in user mode, else the flashcard id, for example
            // "?flashcard_id=42". The request carries the active user loaded from the database and
            // blocks until the response arrives.
            val response = NetworkClient.Builder(context).url(DiscussionHelper.URL + if (userComments) "?mine=true" else "?flashcard_id=$flashcardId")
                    .userAsset(AssetHelper.loadUser(context, UserHelper.getActiveUser(context)))
                    .buildAndRunSynchronously()
            // Content is parsed only on success; a null asset list becomes an empty one.
            val assets = if (response.successful) AssetFactory.createAssetsFromResponse(DiscussionAsset::class.java, response.content).assets else null
            return DiscussionData(ArrayList(assets ?: emptyList()), response.successful)
        }
    }

    companion object {
        /**
         * The key is private, so only creationExtras can supply the repository the factory reads.
         */
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val Factory: ViewModelProvider.Factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(DiscussionViewModel::class) { DiscussionViewModel(this[CREATIONS_EXTRA_REPOSITORY]) }
        }.build()

        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }
    }
}
