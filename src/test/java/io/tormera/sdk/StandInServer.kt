package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import java.io.File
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

/** Runs the main thread's tasks until the condition holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Puts the device on Wi-Fi, with internet unless told otherwise (Robolectric's network has none); before the SDK's
 * network monitor starts.
 */
fun joinWifi(withInternet: Boolean = true) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    if (withInternet) shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
}

/** Initializes the SDK against the stand-in, until both ads and their assets are stored. */
fun initializeWithAds(activity: Activity) {
    var initialized: Boolean? = null
    TormeraAds.initialize(activity, "0123456789abcdef", object : InitializationListener {
        override fun onInitialized() { initialized = true }
        override fun onInitializationError(error: InitError) { initialized = false }
    })
    waitFor("initialize") { initialized != null }
    check(initialized == true)
    val session = TormeraAds.adController!!.repository.session()
    waitFor("the ads and their assets") { runBlocking { session.getActive() }.count { it.asset is Ad.Asset.Path } == 2 }
}

/** The media player plays, as a device's would, the files the SDK stored in its folder, and no other path. */
fun playStoredFiles(context: Context) {
    File(context.filesDir, "tormera").listFiles()!!.forEach {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(4000, 0))
    }
}

/** The Compose semantics nodes on the activity's window and its dialogs'. */
fun nodes(activity: Activity): List<SemanticsNode> {
    fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    val windows = listOf(activity.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!! }
    return windows.flatMap { roots(it.decorView) }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
}

fun tags(activity: Activity) = nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }.toSet()

/** Taps the element with the given test tag, as a user would. */
fun click(activity: Activity, tag: String) {
    val node = nodes(activity).single { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The events of that type that the SDK has uploaded to the stand-in. */
fun TormeraServer.uploaded(eventType: String): List<JSONObject> = requestsTo("/api/v1/analytics")
    .flatMap { post -> JSONArray(post.body).let { events -> (0 until events.length()).map(events::getJSONObject) } }
    .filter { it.getString("event_type") == eventType }
