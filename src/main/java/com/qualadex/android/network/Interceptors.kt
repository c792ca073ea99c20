package com.qualadex.android.network

/**
 * Canned replies that NetworkClient answers with instead of the network while any is registered.
 */
object Interceptors {

    /**
     * A reply for requests to requestUrl, or for the next request of any url when it is null.
     */
    class Interceptor(val requestUrl: String?, val mockedResponse: String?, val responseCode: Int)

    /**
     * A plain ArrayList, so adding and removing from more than one thread needs outside locking.
     */
    @JvmStatic
    val interceptors: MutableList<Interceptor> = ArrayList()

    @JvmStatic
    fun removeInterceptor(interceptor: Interceptor) {
        /**
         * Removes by identity, since Interceptor keeps the default equals.
         */
        interceptors.remove(interceptor)
    }
}
