/*
 * Sends HTTP requests through an OkHttp client built from configured protocol and timeout
 * settings, and turns each failure it catches into an ApiException. sendRequest converts an
 * HttpRequest into an OkHttp request and runs it with execute(), which blocks the calling thread.
 * Only PostRequest gets a JSON body. A response that is not successful and a null body become
 * typed errors. I/O failures become message errors, shortened by describeFailure to a known hint
 * when the exception text contains one.
 */
package io.tormera.sdk

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class HttpApiClient(
    networkMonitor: NetworkMonitor,
    private val logger: Logger,
    configProvider: AdConfigProvider,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .apply {
            /**
             * OkHttp needs HTTP/1.1 in the list. With HTTP/2 disabled, only HTTP/1.1 is offered;
             * otherwise HTTP/2 is tried first with HTTP/1.1 as fallback.
             */
            val protocols = when (configProvider.httpClientHttp2Disabled) {
                true -> {
                    listOf(Protocol.HTTP_1_1)
                }
                false -> {
                    listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
                }
            }

            protocols(protocols)
            /**
             * Timeouts are read once, at construction, in seconds. In OkHttp a value of 0 means no
             * timeout.
             */
            connectTimeout(configProvider.httpClientConnectTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            callTimeout(configProvider.httpClientCallTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            writeTimeout(configProvider.httpClientWriteTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            readTimeout(configProvider.httpClientReadTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            /**
             * Application interceptors run in the order they are added, so NetworkErrorInterceptor
             * sees each call before LoggingInterceptor.
             */
            addInterceptor(NetworkErrorInterceptor(networkMonitor))
            addInterceptor(LoggingInterceptor)
        }
        .build(),
) : HttpClient {

    @Throws(ApiException::class)
    override suspend fun sendRequest(httpRequest: HttpRequest): HttpResponse {
        logger.d("createRequest - url = ${httpRequest.url}")
        logger.d("createRequest - headers = ${httpRequest.headers}")

        // Without a post() call the builder defaults to GET, so every request type other than
        // PostRequest is sent as GET.
        val builder = Request.Builder()
            .headers(httpRequest.headers.toHeaders())
            .url(url = httpRequest.url)
            .apply {
                when (httpRequest) {
                    is HttpRequest.PostRequest -> {
                        logger.d("createRequest - postBody")

                        post(
                            body = httpRequest.body.toRequestBody(
                                contentType = "application/json; charset=utf-8".toMediaTypeOrNull()
                            )
                        )
                    }
                    else -> {}
                }
            }

        val request = builder.build()

        try {
            val response = httpClient.newCall(request).execute()

            when (response.isSuccessful) {
                false -> {
                    logger.d("execute - not successful, statusCode = ${response.code}")

                    // Closing the unread error body frees the connection before the exception
                    // leaves this method.
                    response.body?.close()

                    // Only the status code is kept, e.g. a 404 response throws CodeError(code =
                    // 404) and its body is discarded.
                    throw ApiException.CodeError(code = response.code)
                }
                true -> {
                    val body = response.body

                    when (body == null) {
                        true -> {
                            logger.d("execute - responseBody is null")
                            throw ApiException.ReasonError(
                                code = ErrorCode.INPUT_DATA_NULL_OR_ZERO_LENGTH,
                                reason = null
                            )
                        }
                        false -> {
                            val code = response.code

                            // The body is handed back open and unread, so the caller must read or
                            // close it to release the connection.
                            return HttpResponse(
                                code = code,
                                body = response.body!!,
                            )
                        }
                    }
                }
            }
        } catch (e: InterruptedIOException) {
            // InterruptedIOException extends IOException, so this catch must stay above the
            // general one. OkHttp timeouts land here.
            logger.d(throwable = e, message = "execute")

            val description = describeFailure(
                throwable = e,
                description = "Connection timed out",
                hints = listOf("Failed to connect to api.prod.adsdk.example")
            )

            throw ApiException.MessageError(description = description)
        } catch (e: IOException) {
            logger.d(throwable = e, message = "execute")

            val description = describeFailure(
                throwable = e,
                description = "IOException",
                hints = listOf(
                    "Unable to resolve host \"api.prod.adsdk.example\"",
                    "Failed to connect to api.prod.adsdk.example",
                    "SSL handshake aborted",
                    "Failure in SSL library, usually a protocol error error:10000458:SSL routines:OPENSSL_internal:TLSV1_ALERT_UNRECOGNIZED_NAME"
                )
            )

            throw ApiException.MessageError(description = description)
        }
    }

    // Appends the first known hint found in the exception message, or the message itself.
    fun describeFailure(throwable: Exception, description: String, hints: List<String>): String {
        // A null message returns the bare description, e.g. just "Connection timed out".
        val message = throwable.message?.lowercase() ?: return description

        // Matching ignores case, and the first hint in list order wins. For example, a message
        // containing "failed to connect to api.prod.adsdk.example" yields "IOException: Failed to
        // connect to api.prod.adsdk.example".
        val hint = hints.find { hint ->
            message.contains(hint.lowercase())
        }

        // With no matching hint, the original, non-lowercased exception message is appended.
        return "$description: ${hint ?: throwable.message}"
    }
}
