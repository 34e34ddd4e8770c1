/*
 * Checks how TormeraAds.initialize reports its outcome to an InitializationListener, and how
 * InitErrorNotifier maps thrown errors to InitError types. Each callback is appended to heard, and
 * the assertions compare the whole list in order. The first test runs against the StandInServer
 * rule and polls with waitFor, because the listener is called asynchronously.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Initialize: the listener is told how it ended. */
@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    /**
     * Ordered record of callbacks; an error is recorded as its type's name.
     */
    private val heard = mutableListOf<String>()
    private val listener = object : InitializationListener {
        override fun onInitialized() { heard += "initialized" }
        override fun onInitializationError(error: InitError) { heard += "${error.type}" }
    }

    @get:Rule
    val standIn = StandInServer()

    @Test
    fun aValidKeyInitializesAndAMalformedOneFailsWithTheEventStored() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This key has fifteen characters, one fewer than the sixteen-character key that succeeds
        // below, and is reported as INVALID_API_KEY.
        TormeraAds.initialize(activity, "0123456789abcde", listener)
        waitFor("the listener") { heard.size == 1 }
        // A space inside the key also fails with INVALID_API_KEY.
        TormeraAds.initialize(activity, "0123 456789abcde", listener)
        waitFor("the listener") { heard.size == 2 }
        val handler = ComponentProvider.eventComponent(activity).getHandler()
        // Each of the two failures stores its own initialize_failed event, so the count must reach
        // 2.
        waitFor("initialize_failed") { runBlocking { handler.fetchItems() }.count { it.name == "initialize_failed" } == 2 }

        TormeraAds.initialize(activity, "0123456789abcdef", listener)
        waitFor("the listener") { heard.size == 3 }
        assertEquals(listOf("INVALID_API_KEY", "INVALID_API_KEY", "initialized"), heard)
        assertNotNull(TormeraAds.adController)
    }

    @Test
    fun eachFailureReachesTheListenerAsItsInitErrorType() {
        listOf(
            InitError(InitError.Type.INVALID_API_KEY),
            SdkException(SdkException.ErrorType.API_KEY_MISMATCH, "403"),
            SdkException(SdkException.ErrorType.INTERNAL_NETWORK_ERROR, null),
            SdkException(SdkException.ErrorType.RESPONSE_SERIALIZATION, null),
            DataSyncException(DataSyncException.ErrorType.ASSETS_FAILED_TO_LOAD, null),
            IllegalStateException("boom"),
        ).forEach { InitErrorNotifier(it, listener).notifyInitError() }
        // API_KEY_MISMATCH maps to INVALID_API_KEY_FOR_BUNDLE_ID, the network error to
        // INTERNAL_ERROR, serialization to INVALID_RESPONSE, asset loading to NO_ADS_AVAILABLE,
        // and any other exception to INTERNAL_ERROR.
        assertEquals(
            listOf("INVALID_API_KEY", "INVALID_API_KEY_FOR_BUNDLE_ID", "INTERNAL_ERROR", "INVALID_RESPONSE", "NO_ADS_AVAILABLE", "INTERNAL_ERROR"),
            heard,
        )
    }
}
