package io.tormera.sdk.open.ads

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import io.tormera.sdk.AdCommunicationRegistry
import io.tormera.sdk.AdPlaybackViewModel
import io.tormera.sdk.AppTheme
import io.tormera.sdk.ApplyFlagTask
import io.tormera.sdk.CutoutLayout
import io.tormera.sdk.AdActivityContent
import java.io.File
import kotlinx.coroutines.launch

/**
 * The fullscreen ad: started by the show with the id of its communication
 * (AD_ACTIVITY_ID_INTENT_KEY), it plays the ad and tells the show's listener how it ended.
 */
class AdActivity : ComponentActivity() {
    private lateinit var viewModel: AdPlaybackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val communication = try {
            AdCommunicationRegistry.findByIntent(intent)
        } catch (e: IllegalStateException) {
            finish()
            return
        }
        val cutoutLayout = CutoutLayout()
        cutoutLayout.enableCutoutMode(this)
        viewModel = ViewModelProvider(this)[AdPlaybackViewModel::class.java]
        viewModel.initialize(this, communication)
        viewModel.finishEvent.observe(this) { finish() }
        viewModel.showError.observe(this) { finish() }
        // The show hands on the cached HTML overlay's file, when the ad has one.
        val html = communication.ad.htmlContent?.let { runCatching { File(it).readText() }.getOrNull() }
        setContent {
            AppTheme {
                AdActivityContent(this, viewModel, cutoutLayout, html)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (::viewModel.isInitialized) lifecycleScope.launch { ApplyFlagTask(viewModel, true).run() }
    }

    override fun onPause() {
        super.onPause()
        if (::viewModel.isInitialized) lifecycleScope.launch { ApplyFlagTask(viewModel, false).run() }
    }

    override fun onDestroy() {
        if (::viewModel.isInitialized && isFinishing) {
            // The listener hears the end: completed (with the reward when earned) or the error.
            viewModel.fullscreenBehaviour.showError(viewModel.showError.value)
            AdCommunicationRegistry.communications.remove(viewModel.communication.id)
        }
        super.onDestroy()
    }
}
