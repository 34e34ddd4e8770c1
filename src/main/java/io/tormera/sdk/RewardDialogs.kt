/*
 * Draws up to three dialogs over ad playback, each gated by a view-model state flag. The first
 * shows product details from getProductMeta when showCloseAlert is set and the overlay is visible.
 * The second asks for confirmation while isBusy is set, and the third, under isEnding, can open a
 * URL in BrowserActivity. Their buttons call view-model methods (openSettings, resumePlayback,
 * pausePlayback, onSkipped, onBrowserOpened), and some of them clear the flag that shows the
 * dialog.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import io.tormera.sdk.open.ads.BrowserActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun showRewardDialog(activity: Activity, viewModel: AdPlaybackViewModel, showCloseAlert: Boolean = true) {
    if (showCloseAlert && viewModel.isOverlayVisible.value) {
        val ctxRd = LocalContext.current
        // remember loads the dialog texts once while this branch stays composed.
        val gameData = remember { viewModel.getProductMeta().value.product.createView(ctxRd) }
        ConfirmationDialog(
            gameData.productName,
            gameData.description,
            gameData.productImage,
            gameData.ctaButtonState,
            { viewModel.openSettings(activity) },
            { viewModel.resumePlayback() })
    }
    if (viewModel.isBusy.value) {
        ConfirmationDialog(
            stringResource(R.string.lose_reward),
            stringResource(R.string.watch_to_end),
            stringResource(R.string.continue_watching),
            stringResource(R.string.close_and_lose_reward),
            {
                // Clearing the flag drops this dialog from the next composition before playback is
                // paused.
                viewModel.isBusy.value = false
                viewModel.pausePlayback()
            },
            {
                viewModel.onSkipped(activity)
            })
    }
    if (viewModel.isEnding.value) {
        OpenUrlDialog(
            { url: String ->
                val intent = Intent(activity, BrowserActivity::class.java)
                IntentConfigurator.configure(intent, activity)
                // Only read on API 30 and above; on older versions the extra is put as null.
                val displayCutoutMode: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Walk the context chain to the hosting activity.
                    var ctx: Context = activity
                    var hostActivity: Activity? = null
                    // Each ContextWrapper is unwrapped to its base context. A context that is
                    // neither an Activity nor a wrapper ends the walk with null.
                    while (true) {
                        if (ctx is Activity) {
                            hostActivity = ctx
                            break
                        } else if (ctx is ContextWrapper) {
                            ctx = ctx.baseContext
                        } else {
                            hostActivity = null
                            break
                        }
                    }
                    hostActivity?.window?.attributes?.layoutInDisplayCutoutMode
                } else null
                // Null below API 30 or when no host activity is found.
                intent.putExtra("pAOKCM", displayCutoutMode)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                intent.putExtra("BROWSER_URL_EXTRA", url)
                try {
                    intent.putExtra(
                        "AD_ACTIVITY_ID_INTENT_KEY",
                        AdCommunicationRegistry.findByIntent(activity.intent).id
                    )
                } catch (ex: IllegalStateException) {
                    // No ad activity is registered for this intent; open the browser without its id.
                }
                activity.startActivity(intent)
                // This scope is not tied to composition, so onBrowserOpened still runs on the main
                // dispatcher if the dialog leaves composition first.
                CoroutineScope(viewModel.mainDispatcher).launch {
                    viewModel.onBrowserOpened()
                }
            },
            {
                // Dismissing clears isEnding and pauses playback without opening any URL.
                viewModel.isEnding.value = false
                viewModel.pausePlayback()
            })
    }
}
