package io.tormera.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TormeraAnalyticsTest {
    @get:Rule
    val standIn = StandInServer()
    private val server get() = standIn.server

    /**
     * Polls every 50 ms until at least count events are stored and returns the whole list, which
     * may hold more than count; after 10 s withTimeout throws, so a missing event fails the test
     * instead of hanging it.
     */
    private suspend fun storedEvents(handler: AnalyticsHandler, count: Int): List<AnalyticsEvent> = withTimeout(10_000) {
        var events = handler.fetchItems()
        while (events.size < count) {
            delay(50)
            events = handler.fetchItems()
        }
        events
    }

    @Test
    fun gameEventsAreStoredUploadedByPriorityAndDeletedOnlyOnceUploaded() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Sent before the SDK has a context: kept until it is attached.
        TormeraAnalytics.sendGameEvent("game_custom_event", """{"level":"3"}""")
        TormeraAnalytics.attachContext(context)

        val session = ComponentProvider.eventComponent(context)
        val handler = session.getHandler()
        val stored = storedEvents(handler, 1)
        assertEquals("game_custom_event", stored.single().name)
        assertEquals(Priority.MEDIUM, stored.single().priority)

        val logger = TaggedLogger("test")
        val http = ComponentProvider.httpClient(context)
        val trackers = listOf(
            EventTracker("0123456789abcdef", session, http, RateLimitHolder(), logger, Dispatchers.IO),
            MediumPriorityAnalyticsSender("0123456789abcdef", session, http, logger, Dispatchers.IO),
        )
        // Both trackers get the same snapshot of stored items; the assertions below show that only
        // one of them posts it.
        trackers.forEach { it.saveItems(handler.fetchItems()) }

        // Only the priority sender takes MEDIUM events; the plain one waits for its LOWEST batch.
        val posts = server.requestsTo("/api/v1/analytics")
        assertEquals(1, posts.size)
        assertEquals("/api/v1/analytics/priority/", posts.single().path)
        assertEquals("0123456789abcdef", posts.single().apiKey)
        assertTrue(posts.single().body.contains("\"event_type\":\"game_custom_event\""))
        assertTrue(posts.single().body.contains("\"level\":\"3\""))
        // The identifiers go with it; without Play services the advertising id falls back to "".
        assertTrue(posts.single().body.contains("\"gaid\":\"\""))
        // The same value the rule writes into Settings.Secure in before().
        assertTrue(posts.single().body.contains("\"android_id\":\"0a1b2c3d4e5f6789\""))
        // A successful upload removes the event from storage.
        assertEquals(0, handler.fetchItems().size)

        // With the server gone the upload fails and the event stays stored.
        TormeraAnalytics.sendGameEvent("game_custom_event", """{"level":"4"}""")
        // Waits until the new event is stored, so the failing upload below has an item to keep.
        storedEvents(handler, 1)
        server.stop()
        trackers.forEach { it.saveItems(handler.fetchItems()) }
        assertEquals(1, handler.fetchItems().size)
    }
}
