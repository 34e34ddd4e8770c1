/*
 * Checks that two setUserAttributes calls merge into one map, that each call is announced once
 * through the user-context monitor, and that both the stored preferences and the in-memory cache
 * end with the merged result.
 */
package io.tormera.sdk

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserAttributesTest {
    @Test
    fun attributesAreMergedStoredAndAnnounced() {
        val context = RuntimeEnvironment.getApplication()
        var announced = 0
        ComponentProvider.userContextMonitor().register { announced++ }

        TormeraAds.setUserAttributes(context, mapOf("level" to 7, "guild" to "sharks"))
        waitFor { announced == 1 }
        TormeraAds.setUserAttributes(context, mapOf("level" to 8))
        waitFor { announced == 2 }

        // Read back from the preferences the storage writes, as the next start would, beside a key
        // that an older version left there.
        val preferences = context.getSharedPreferences("TormeraStorage", Context.MODE_PRIVATE)
        preferences.edit().putString("legacy_flag", "1").commit()
        val stored = SharedPrefsStorage(preferences, TaggedLogger("test")).userContext.userAttributes
        // Read back from the preferences, the number comes back as 8.0, and the unrelated
        // legacy_flag key stays out of the map.
        assertEquals(mapOf("level" to 8.0, "guild" to "sharks"), stored)
        // The cache keeps the Int 8 as given, unlike the stored copy.
        assertEquals(mapOf<String, Any>("level" to 8, "guild" to "sharks"), ComponentProvider.userContextCache(context).get().userAttributes)
    }

    /**
     * Unlike the shared waitFor, this one never idles the main looper, so it only suits conditions
     * met on other threads; it gives up after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
