package io.tormera.sdk

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fails a call at once, as an IOException, while the monitor knows the device is offline.
 */
internal class NetworkErrorInterceptor(private val networkMonitor: NetworkMonitor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!networkMonitor.currentState().connected) {
            throw IOException("No network connection")
        }
        return chain.proceed(chain.request())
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
