/*
 * Loads one content source by id through a repository handed in with creation extras. The factory
 * takes the repository from the extras built by creationExtras, so those extras must be passed
 * when the view model is obtained. loadData then sets the id on that repository and starts the
 * load. The work runs on the IO dispatcher unless another is passed.
 */
package com.qualadex.android.viewmodel

import android.content.Context
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.MutableCreationExtras
import com.qualadex.android.AssetHelper
import com.qualadex.android.model.ContentSourceAsset
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.parcelize.Parcelize

/** Loads one content source by its id. */
class ContentSourceViewModel(
    override val repository: Repository<ContentSourceAsset>?,
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BaseViewModel<ContentSourceAsset>() {

    fun loadData(context: Context, contentSourceId: Int) {
        (repository as RepositoryImpl).contentSourceId = contentSourceId
        onLoadData(context)
    }

    @Parcelize
    class RepositoryImpl(var contentSourceId: Int = 0) : Repository<ContentSourceAsset>, Parcelable {
        override suspend fun getData(context: Context): ContentSourceAsset? = AssetHelper.loadContentSource(context, contentSourceId)
    }

    companion object {
        /**
         * The key is private, so only creationExtras can put a repository where the factory reads
         * it.
         */
        private val CREATIONS_EXTRA_REPOSITORY = object : CreationExtras.Key<RepositoryImpl> {}

        @JvmStatic
        val Factory: ViewModelProvider.Factory = InitializerViewModelFactoryBuilder().apply {
            addInitializer(ContentSourceViewModel::class) {
                ContentSourceViewModel(this[CREATIONS_EXTRA_REPOSITORY])
            }
        }.build()

        @JvmStatic
        fun creationExtras(repository: RepositoryImpl): CreationExtras = MutableCreationExtras().apply {
            set(CREATIONS_EXTRA_REPOSITORY, repository)
        }
    }
}
