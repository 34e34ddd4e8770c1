// The start (README): runs the launcher activity from the manifest in Robolectric, with the stand-ins from
// stubs/, and prints what it shows and what the app sends to the game. GameExample does the game's part.
package ocean.nomad.survival.simulator

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import io.tormera.sdk.joinWifi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartGame {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        startProviders()
        // A device has an ANDROID_ID; Robolectric's starts unset.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789")
        // and is online (Robolectric's network starts without internet).
        joinWifi()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        println("app: ${app.javaClass.name}, launcher activity: ${launcher.name}")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.name) as Class<out Activity>
        val controller = Robolectric.buildActivity(activityClass, launch.setClassName(app, launcher.name)).setup()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println("it shows:")
        printTree(controller.get().window.decorView, "  ")
        GameExample.play(controller.get())
        controller.pause().stop().destroy()
    }

    companion object {
        /** Creates the manifest's content providers, as a device does when the app's process starts. */
        fun startProviders() {
            val app = RuntimeEnvironment.getApplication()
            val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PROVIDERS)
            info.providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.setupContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>, it.authority)
            }
        }
    }

    private fun printTree(view: View, indent: String) {
        println("$indent${view.javaClass.name} ${view.width}x${view.height}${if (view.visibility == View.VISIBLE) "" else " (hidden)"}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
    }
}
