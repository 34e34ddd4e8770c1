/*
 * Connects an InstallReferrerListener where no Play Store exists, then polls until general storage
 * marks the referrer as tracked. Each round idles the main looper so that callbacks posted there
 * can run. Once the referrer is handled, no install_referrer_success event may be among the stored
 * events.
 */
package io.tormera.sdk

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallReferrerTest {
    @Test
    fun withoutThePlayStoreTheReferrerIsFinallyHandledAndNothingIsSent() {
        val context = RuntimeEnvironment.getApplication()
        val handler = ComponentProvider.eventComponent(context).getHandler()
        InstallReferrerListener(
            context, ComponentProvider.generalStorageCache(context), handler, TaggedLogger("test"), Dispatchers.IO,
        ).connect()

        // The real client finds no Play Store here and answers FEATURE_NOT_SUPPORTED, a final answer.
        val end = System.currentTimeMillis() + 10_000
        // The loop gives up through check after ten seconds of wall-clock time.
        while (!ComponentProvider.storage(context).generalStorage.isInstallReferrerTracked) {
            check(System.currentTimeMillis() < end) { "the referrer was not handled" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(runBlocking { handler.fetchItems() }.none { it.name == "install_referrer_success" })
    }
}
