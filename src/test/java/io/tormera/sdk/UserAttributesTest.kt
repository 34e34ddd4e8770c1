package io.tormera.sdk

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import standin.TormeraServer

@RunWith(RobolectricTestRunner::class)
class UserAttributesTest {
    @Test
    fun attributesAreMergedStoredAndSentWithTheNextManifestRequest() {
        val context = RuntimeEnvironment.getApplication()
        var announced = 0
        ComponentProvider.userContextMonitor().register { announced++ }

        TormeraAds.setUserAttributes(context, mapOf("level" to 7, "guild" to "sharks"))
        waitFor { announced == 1 }
        TormeraAds.setUserAttributes(context, mapOf("level" to 8))
        waitFor { announced == 2 }

        // Read back from the preferences the storage writes, as the next start would.
        val stored = SharedPrefsStorage(
            context.getSharedPreferences("TormeraStorage", Context.MODE_PRIVATE), TaggedLogger("test"),
        ).userContext.userAttributes
        assertEquals(mapOf("level" to 8.0, "guild" to "sharks"), stored)
        assertEquals(mapOf<String, Any>("level" to 8, "guild" to "sharks"), ComponentProvider.userContextCache(context).get().userAttributes)

        val server = TormeraServer()
        System.setProperty("tormera.server", server.address())
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789")
        try {
            // Built as initializeCoroutine builds it; the purchases cache comes with billing.
            val client = ManifestClient(
                "0123456789abcdef",
                ComponentProvider.idProvider(context),
                ComponentProvider.httpClient(context),
                BillingConfigCache(ComponentProvider.storage(context)),
                object : ActivePurchasesCache {
                    override suspend fun getPurchasedProducts(): Collection<String>? = null
                    override fun recompute(): Collection<String>? = null
                    override suspend fun refresh(client: Advertising2) {}
                },
                ComponentProvider.userContextCache(context),
                ComponentProvider.sessionDepthCache(context),
                AdCache(),
                GameProductQueue(ComponentProvider.storage(context), Dispatchers.IO),
                ComponentProvider.initTime,
                TaggedLogger("test"),
                { SystemClock.elapsedRealtime() },
            )
            val result = runBlocking { client.fetchManifest(context) }
            assertEquals("standin-token", result.manifest.token)
            val request = server.requestsTo("/api/v1/manifest").single()
            assertEquals("0123456789abcdef", request.apiKey)
            assertTrue(request.body, request.body.contains("\"user_attributes\":{\"level\":8,\"guild\":\"sharks\"}"))
        } finally {
            server.stop()
            System.clearProperty("tormera.server")
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
