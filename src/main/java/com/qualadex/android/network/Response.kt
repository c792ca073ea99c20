package com.qualadex.android.network

/**
 * The outcome of one NetworkClient request: the HTTP status (999 for no connection, 400 for any
 * other failure), whether it succeeded, the body text and the time of the reply in seconds.
 */
data class Response(
    var status: Int = 0,
    var successful: Boolean = false,
    var content: String? = null,
    var time: Long = 0,
    var message: String? = null
)
