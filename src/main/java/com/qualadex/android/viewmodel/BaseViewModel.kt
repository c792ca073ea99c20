package com.qualadex.android.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A view model that loads its data off the main thread and hands it to [data] on the main thread.
 * Kotlin view models pass a [Repository] (and a dispatcher) and call [onLoadData]; Java view models
 * override [doWork] and are started with [loadData]. A null result is not handed on.
 */
abstract class BaseViewModel<T> : ViewModel() {

    open val repository: Repository<T>? = null

    open val dispatcher: CoroutineDispatcher = Dispatchers.IO

    private val mutableData = MutableLiveData<T>()

    val data: LiveData<T>
        get() = mutableData

    /** The work of a view model without a repository; runs on [dispatcher]. */
    open fun doWork(context: Context): T? = null

    fun loadData(context: Context) = onLoadData(context)

    fun onLoadData(context: Context) {
        viewModelScope.launch {
            // The repository comes first; doWork runs only when there is none or it returns null.
            val result = withContext(dispatcher) { repository?.getData(context) ?: doWork(context) }
            // A null result keeps the last value, so observers never receive null. The value is
            // set on the main thread.
            result?.let { mutableData.value = it }
        }
    }
}
