package io.tormera.sdk

import android.provider.Settings
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import standin.TormeraServer

/**
 * Runs the SDK's server stand-in for a test, with the SDK pointed at it, on a device that has an
 * ANDROID_ID (Robolectric's starts unset).
 */
class StandInServer : ExternalResource() {
    lateinit var server: TormeraServer

    override fun before() {
        server = TormeraServer()
        System.setProperty("tormera.server", server.address())
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789")
    }

    override fun after() {
        server.stop()
        System.clearProperty("tormera.server")
    }
}
