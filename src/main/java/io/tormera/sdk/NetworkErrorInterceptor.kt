package io.tormera.sdk

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * A call that fails while the monitor knows the device is offline fails as "No network
 * connection".
 */
internal class NetworkErrorInterceptor(private val networkMonitor: NetworkMonitor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return chain.proceed(chain.request())
        } catch (e: IOException) {
            if (networkMonitor.currentState().connected) throw e
            throw IOException("No network connection", e)
        }
    }
}

/**
 * Logs each call's method, URL and response code.
 */
internal object LoggingInterceptor : Interceptor {
    private val logger = TaggedLogger("HttpApiClient")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        logger.d("${request.method} ${request.url} -> ${response.code}")
        return response
    }
}
