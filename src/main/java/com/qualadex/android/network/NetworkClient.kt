/*
 * Builds and runs HTTP requests with OkHttp and turns each reply into a Response, either
 * asynchronously with callbacks or synchronously on a worker thread. A caller fills a Builder and
 * then calls buildAndExecute or buildAndRunSynchronously. Either way, a NetworkClient is built
 * from the Builder's settings and getResponse does the work. When any Interceptors are registered,
 * getResponse answers from them and makes no network call. Otherwise it sends the request with
 * fixed and caller-supplied headers and reads the body as text or as an image saved to storage.
 * Exceptions are turned into a failed Response rather than thrown.
 */
package com.qualadex.android.network

import android.content.Context
import android.graphics.BitmapFactory
import android.icu.util.TimeZone
import androidx.annotation.WorkerThread
import com.qualadex.android.Debug
import com.qualadex.android.R
import com.qualadex.android.Utils
import com.qualadex.android.analytics.Analytics
import com.qualadex.android.model.UserAsset
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.GzipSource
import okio.buffer

class NetworkClient private constructor(builder: Builder) {
    companion object {
        /**
         * Used in milliseconds for the connect, read and write timeouts alike.
         */
        private const val NETWORK_TIMEOUT = 30 * 1000 // 30 seconds.
    }

    enum class Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Decides how getResponse handles a successful body: String puts the decoded text in
     * Response.content, while Bitmap decodes an image and saves it to a file.
     */
    enum class Type {
        String,
        Bitmap
    }

    // Callback to notify listeners of completed fetches.
    interface Callback {
        fun success(response: Response)
        fun failed(response: Response)
    }

    /**
     * Has the same shape as Callback, but buildAndExecute calls it on the background coroutine
     * before Callback runs on the main thread, so it suits blocking work on the result.
     */
    interface PostExecuteTask {
        fun success(response: Response)
        fun failed(response: Response)
    }

    data class Builder(val context: Context) {
        var url: String = ""
        var method: Method = Method.GET
        var type: Type = Type.String
        var lastUpdatedAt: Long? = null
        var onlyActive: Boolean? = null
        var userAsset: UserAsset? = null
        /**
         * A LinkedHashMap keeps insertion order, so extra headers are added to the request in the
         * order they were given.
         */
        var header: MutableMap<String, String> = LinkedHashMap()
        var requestBody: RequestBody? = null
        var contentType: String? = null
        var callback: Callback? = null
        var postExecuteTask: PostExecuteTask? = null

        fun url(url: String) = apply { this.url = url }
        fun method(method: Method) = apply { this.method = method }
        fun type(type: Type) = apply { this.type = type }
        fun lastUpdatedAt(lastUpdatedAt: Long?) = apply { this.lastUpdatedAt = lastUpdatedAt }
        fun onlyActive(onlyActive: Boolean?) = apply { this.onlyActive = onlyActive }
        fun userAsset(userAsset: UserAsset?) = apply { this.userAsset = userAsset }
        fun header(key: String, value: String) = apply { this.header[key] = value }
        fun callback(callback: Callback?) = apply { this.callback = callback }
        fun postExecuteTask(postExecuteTask: PostExecuteTask?) = apply { this.postExecuteTask = postExecuteTask }

        @JvmOverloads
        fun requestBody(requestBody: String?, contentType: String? = context.getString(R.string.api_header_content_type_json)) = apply {
            // The body's media type is always JSON in UTF-8; the contentType argument is only
            // stored for the header that getResponse adds.
            this.requestBody = if (requestBody == null) null else requestBody.toRequestBody("application/json; charset=utf-8".toMediaType())
            this.contentType = contentType
        }

        fun requestBody(bitmapData: ByteArray, contentType: String, name: String, fileName: String, mimeType: String) = apply {
            // Wraps the bytes as a single form-data part in a multipart form body.
            this.requestBody = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(name, fileName, bitmapData.toRequestBody(mimeType.toMediaType())).build()
            this.contentType = contentType
        }

        fun buildAndExecute() {
            Debug.v()
            // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so the blocking
            // OkHttp call stays off the main thread.
            GlobalScope.launch {
                // Do on background thread.
                Debug.v()

                val response = NetworkClient(this@Builder).getResponse()

                // Both listeners receive the same Response object, and the post-execute task
                // always finishes before the callback is dispatched.
                postExecuteTask?.let { postExecuteTask ->
                    if (response.successful) {
                        postExecuteTask.success(response)
                    } else {
                        postExecuteTask.failed(response)
                    }
                }

                withContext(Dispatchers.Main) {
                    // Move back to main thread.
                    callback?.let { callback ->
                        if (response.successful) {
                            callback.success(response)
                        } else {
                            callback.failed(response)
                        }
                    }
                }
            }
        }

        /**
         * Blocks until the request finishes, so it must not run on the main thread.
         */
        @WorkerThread
        fun buildAndRunSynchronously(): Response {
            Debug.v()
            return NetworkClient(this).getResponse()
        }
    }

    private val context: Context = builder.context
    private val method: Method = builder.method
    private val requestBody: RequestBody? = builder.requestBody
    private val contentType: String? = builder.contentType
    private val type: Type = builder.type
    private val url: String = builder.url
    private val userAsset: UserAsset? = builder.userAsset
    private val lastUpdatedAt: Long? = builder.lastUpdatedAt
    private val onlyActive: Boolean? = builder.onlyActive
    private val postExecuteTask: PostExecuteTask? = builder.postExecuteTask
    private val callback: Callback? = builder.callback
    private val header: Map<String, String> = builder.header

    @WorkerThread
    private fun getResponse(): Response {
        Debug.v()

        val response = Response()

        try {
            // Registered interceptors replace the network entirely, which lets tests return canned
            // replies.
            if (Interceptors.interceptors.isEmpty()) {
                val client = OkHttpClient.Builder()
                        .connectTimeout(NETWORK_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                        .readTimeout(NETWORK_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                        .writeTimeout(NETWORK_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
                        .build()

                val requestBuilder = Request.Builder()
                requestBuilder.url(url)

                when (method) {
                    Method.GET -> requestBuilder.get()
                    // OkHttp needs a body for POST and PUT, so an empty body is sent when none was
                    // set.
                    Method.POST -> requestBuilder.post(requestBody ?: "".toRequestBody())
                    Method.PUT -> requestBuilder.put(requestBody ?: "".toRequestBody())
                    Method.DELETE -> requestBuilder.delete(requestBody ?: "".toRequestBody())
                }

                contentType?.let {
                    requestBuilder.addHeader(context.getString(R.string.api_header_content_type), it)
                }

                requestBuilder.addHeader(context.getString(R.string.api_header_connection), context.getString(R.string.api_header_connection_keep_alive))
                requestBuilder.addHeader(context.getString(R.string.api_header_connection), context.getString(R.string.api_header_connection_close))

                requestBuilder.addHeader(context.getString(R.string.api_header_accept), context.getString(R.string.api_header_accept_application_json))
                requestBuilder.addHeader(context.getString(R.string.api_header_accept_encoding), context.getString(R.string.api_header_accept_encoding_gzip))

                requestBuilder.addHeader(context.getString(R.string.api_header_hlt_app_id), "YOUR_APP_ID")
                requestBuilder.addHeader(context.getString(R.string.api_header_platform), context.getString(R.string.api_header_platform_android))
                requestBuilder.addHeader(context.getString(R.string.api_header_build_type), "production")
                requestBuilder.addHeader(context.getString(R.string.api_header_app_version), "9.15.6874")

                requestBuilder.addHeader(context.getString(R.string.api_header_hlt_paging), context.getString(R.string.api_header_hlt_paging_true))
                requestBuilder.addHeader(context.getString(R.string.api_header_hlt_build), context.getString(R.string.api_header_hlt_build_true))

                // Caller headers come after the defaults, and addHeader appends rather than
                // replaces, so a repeated name is sent with both values.
                header.forEach { h ->
                    requestBuilder.addHeader(h.key, h.value)
                }

                val adInfo = Analytics.getAdInfo()
                if (adInfo != null) {
                    requestBuilder.addHeader(context.getString(R.string.api_header_device_identifier), adInfo.id)
                }

                userAsset?.let {
                    it.email?.let {
                        requestBuilder.addHeader(context.getString(R.string.api_header_x_user_email), it)
                    }

                    it.authenticationToken?.let {
                        requestBuilder.addHeader(context.getString(R.string.api_header_x_user_token), it)
                    }
                }

                lastUpdatedAt?.let {
                    requestBuilder.addHeader(context.getString(R.string.api_header_hlt_last_updated_at), it.toString())
                }

                // Only an explicit true adds the header; null and false both leave it out.
                if (onlyActive == true) {
                    requestBuilder.addHeader(context.getString(R.string.api_header_hlt_only_active), context.getString(R.string.api_header_hlt_only_active_true))
                }

                // Sends the device's default time zone ID, read through ICU.
                requestBuilder.addHeader(context.getString(R.string.api_header_hlt_user_time_zone), TimeZone.getDefault().id)

                val request = requestBuilder.build()
                // execute() blocks this thread until the response headers arrive or a timeout
                // fires.
                val okHttpResponse = client.newCall(request).execute()
                Debug.v("okHttpResponse: %s", okHttpResponse)

                response.status = okHttpResponse.code
                response.successful = okHttpResponse.isSuccessful

                if (response.successful) {
                    // Converts milliseconds to whole seconds by integer division, e.g.
                    // 1700000000123 becomes 1700000000.
                    response.time = okHttpResponse.receivedResponseAtMillis / 1000

                    okHttpResponse.body?.let { body ->
                        when (type) {
                            Type.String -> {
                                // OkHttp decompresses transparently only when it adds
                                // Accept-Encoding itself; this request sets that header by hand,
                                // so a gzip body has to be unzipped here.
                                val contentEncoding = okHttpResponse.header(context.getString(R.string.api_header_content_encoding))
                                Debug.v("http header: %s", contentEncoding)
                                // The header value is compared with the gzip string resource while
                                // ignoring case; any other value or a missing header reads the
                                // body as plain text.
                                response.content = if (context.getString(R.string.api_header_accept_encoding_gzip).equals(contentEncoding, true)) {
                                    val gzipSource = GzipSource(body.source())
                                    val unzippedContent = gzipSource.buffer().readUtf8()
                                    gzipSource.close()
                                    unzippedContent
                                } else {
                                    body.string()
                                }
                            }
                            Type.Bitmap -> {
                                val stream = body.byteStream()
                                // decodeStream returns null when the bytes are not a decodable
                                // image, and in that case nothing is saved.
                                val bitmap = BitmapFactory.decodeStream(stream)
                                stream.close()
                                Debug.v("Image downloaded: w: %s, h: %s", bitmap?.width, bitmap?.height)

                                if (bitmap != null) {
                                    // The image file is named after the SHA1 of the URL, so the
                                    // same URL always maps to the same file.
                                    Utils.getExternalStorageImageDirectory(context)?.let {
                                        // This replaces the HTTP success flag with the save
                                        // result. If no image directory is available, the response
                                        // stays successful with no file written.
                                        response.successful = Utils.saveImage(bitmap, it.absolutePath + "/" + Utils.SHA1(url))
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Only the failure branch closes the response here; on success the body is
                    // consumed by reading it as text or as an image.
                    okHttpResponse.close()
                }

                Debug.v("response: %s", response)
            } else {
                // The first interceptor whose URL matches wins, and one with a null URL matches
                // any request. If none matches, the Response keeps its initial values.
                for (interceptor: Interceptors.Interceptor in Interceptors.interceptors) {
                    if (interceptor.requestUrl == null || interceptor.requestUrl == url) {
                        response.content = interceptor.mockedResponse
                        // Only code 200 counts as success, so for example a 201 reply from an
                        // interceptor is reported as failed.
                        response.successful = 200 == interceptor.responseCode
                        response.status = interceptor.responseCode

                        // Catch-all interceptors are removed after one use, so a queue of them can
                        // answer a sequence of requests in turn.
                        if (interceptor.requestUrl == null) {
                            // Can only be used once.
                            Interceptors.removeInterceptor(interceptor)
                        }

                        break
                    }
                }
            }
        } catch (e: UnknownHostException) {
            Debug.v("No internet connection. %s", e)
            response.successful = false
            // A failed host lookup gets its own status and an "internet connection" message, which
            // lets callers tell it apart from other errors.
            response.status = 999
            response.content = context.getString(R.string.check_your_internet_connection)
            response.time = 0
        } catch (e: Exception) {
            Debug.e(e)
            response.successful = false
            // Any other exception is reported as status 400 with a bad-request message and is also
            // sent to analytics with the exception text.
            response.status = 400
            response.content = context.getString(R.string.api_bad_request)
            response.time = 0

            Analytics.trackEvent(context.getString(R.string.event_http_client_error), hashMapOf(
                    Pair(context.getString(R.string.property_error), e.toString())
            ))
        }

        return response
    }
}
