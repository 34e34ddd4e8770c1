/*
 * Sends analytics events at the lowest priority and decides whether a batch should go out now. Any
 * HIGHEST-priority event whose lowercased name is among the names mapped from Codes.idsFor(2)
 * forces an immediate send. Otherwise, only events at this tracker's priority count. A send
 * happens when they reach the configured count, or when the window measured from the first of them
 * has passed.
 */
package io.tormera.sdk

import android.os.Build
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineDispatcher

class EventTracker internal constructor(
    apiKey: String,
    eventStoreProvider: AnalyticsHandlerProvider,
    private val httpClient: HttpClient,
    private val trackerCache: RateLimitHolder,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : BaseEventTracker(
    apiKey = apiKey,
    repository = eventStoreProvider,
    logger = logger,
    ioDispatcher = ioDispatcher,
) {
    override val priority: Priority = Priority.LOWEST

    /**
     * Returns the raw response body as a string.
     */
    override suspend fun sendRequest(request: HttpRequest) = httpClient.sendRequest(request).body.string()

    override val endpointUrl: String = ServerUrl.of("https://api.prod.analytics.example/api/v1/analytics/")


    override fun shouldSendEvents(events: List<AnalyticsEvent>): Boolean {


        if (events.isNotEmpty()) {
            for (event in events) {
                if (event.priority == Priority.HIGHEST) {
                    if (event.name.lowercase(Locale.ROOT) in Codes.idsFor(2).map { TypeNameMapper.nameOf(it) }) {
                        return true
                    }
                }
            }
        }

        // Events at other priorities are ignored for both limits.
        val lowestPriorityEvents = events.filter { it.priority == this.priority }

        // Without a cached config, the defaults are a 30-minute window and 20 events.
        val rateLimitConfig = trackerCache.get() ?: RateLimitConfig(
            windowMinutes = 30L,
            maxCount = 20
        )
        // With maxCount 20, the twentieth queued lowest-priority event is enough to trigger a
        // send.
        val eventCountExceeded = lowestPriorityEvents.size >= rateLimitConfig.maxCount
        val timeWindowExceeded = if (lowestPriorityEvents.isNotEmpty()) {
            // This uses the first element in list order, not necessarily the earliest timestamp.
            val firstEventTimestamp = lowestPriorityEvents.first().timestamp
            val firstEventTime = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26+ - use modern DateTimeFormatter
                    Date.from(
                        ZonedDateTime.parse(firstEventTimestamp, DateFormats.isoFormatter).toInstant()
                    )
                } else {
                    // Below API 26: Use SimpleDateFormat
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    // This path accepts only the literal-'Z' UTC layout.
                    formatter.parse(firstEventTimestamp)!!
                }
            } catch (e: IllegalArgumentException) {
                // On API 33 this parse failure falls back to the current time
                val message = e.message
                // Only this exact message on API 33 is swallowed; every other
                // IllegalArgumentException propagates.
                if (message == null || !message.contains("contains unsupported fields combination") || Build.VERSION.SDK_INT != 33) {
                    throw e
                }
                // Using the current time means the window cannot yet have elapsed, so only the
                // count can trigger a send.
                Date()
            }

            val timeWindowMillis =
                rateLimitConfig.windowMinutes * 60 * 1000  // Convert minutes to milliseconds


            // Example: a first event at 12:00 with a 30-minute window gives 12:30. After that
            // moment the check below is true.
            val whenSomethingCanSend = firstEventTime.time + timeWindowMillis


            val calendar = Calendar.getInstance(Locale.ENGLISH)

            calendar.timeInMillis = whenSomethingCanSend

            Date().after(calendar.time)
        } else {
            false
        }

        // Either condition alone is enough to send.
        return eventCountExceeded || timeWindowExceeded
    }
}
