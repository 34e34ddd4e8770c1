/*
 * Draws the fullscreen ad's screen from an AdPlaybackViewModel, reading its values through .value
 * at each composition. ScreenState splits the work: the header shows progress, mute and skip only
 * during PLAYBACK and close only outside it, while the product panel appears only on ENDSCREEN.
 * OpenUrlDialog is a ConfirmationDialog with privacy texts, and CompositionButton reports every
 * tap as AdAction.TAP.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The fullscreen ad's top bar: the playback's progress, mute while playing, skip once the skip
 * delay has passed, and close on the end screen once the close delay has passed.
 */
@Composable
internal fun BoxScope.ScreenHeader(activity: Activity, viewModel: AdPlaybackViewModel, fullscreenUIManager: CutoutLayout) {
    // playing is read once per composition and decides every item of the header, so all of them
    // switch together when the screen state changes.
    val playing = viewModel.screenState.value == ScreenState.PLAYBACK
    Column(Modifier.align(Alignment.TopCenter).fillMaxWidth()) {
        if (playing) {
            LinearProgressIndicator(
                progress = ProgressRatioLambda(viewModel)(),
                modifier = Modifier.fillMaxWidth().testTag("progress_AdActivity"),
            )
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            val muted = viewModel.isMuted.value
            // A null isMuted hides the mute button even during playback.
            if (playing && muted != null) {
                HeaderButton(if (muted) R.drawable.sound_off else R.drawable.sound, "mute_AdActivity") { viewModel.toggleMute() }
            } else {
                // The 32 dp placeholder matches HeaderButton's size, so with SpaceBetween the skip
                // or close button stays at the right edge.
                Box(Modifier.size(32.dp))
            }
            // Skip and close can never show together, because skip needs playing and close needs
            // not playing; when neither applies the Row holds only its left item.
            if (playing && viewModel.isSkipEnabled.value) {
                HeaderButton(R.drawable.skip, "skip_AdActivity") { viewModel.onSkipTimer(activity) }
            } else if (!playing && viewModel.isAutoCloseReady.value) {
                HeaderButton(R.drawable.close, "close_AdActivity") { viewModel.onCloseClick(activity) }
            }
        }
    }
}

@Composable
private fun HeaderButton(icon: Int, tag: String, onClick: () -> Unit) {
    // The content description is the tag's text before the first underscore, so "skip_AdActivity"
    // gives "skip".
    Image(
        painterResource(icon),
        contentDescription = tag.substringBefore('_'),
        modifier = Modifier.size(32.dp).clickable(onClick).testTag(tag),
    )
}

/**
 * The product on the end screen: its image, name and price, and its buy button.
 */
@Composable
internal fun BoxScope.FullscreenContent(
    activity: Activity,
    viewModel: AdPlaybackViewModel,
    fullscreenUIManager: CutoutLayout,
    onClick: (AdAction) -> Unit,
) {
    // Outside ENDSCREEN nothing is composed, so callers can place this in the screen
    // unconditionally.
    if (viewModel.screenState.value != ScreenState.ENDSCREEN) return
    val productMeta = viewModel.getProductMeta().value
    // 0xCC000000 is ARGB black with alpha 0xCC, about 80% opacity, behind the product.
    Column(
        Modifier.align(Alignment.Center).fillMaxWidth().background(Color(0xCC000000)).padding(24.dp)
            .testTag("endScreen_AdActivity"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        DynamicImageSized(productMeta.bitmap)
        Text(productMeta.product.priceLabel(), color = Color.White)
        productMeta.product.renderOverlay(viewModel.isLaterPending, onClick)
    }
}

/**
 * A dialog with a title, a message and two buttons.
 */
@Composable
internal fun ConfirmationDialog(
    title: String,
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest does nothing, so a back press or an outside tap leaves the dialog open; it
    // closes only through its two buttons.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onConfirm, Modifier.testTag("confirm_AdActivity")) { Text(confirmText) } },
        dismissButton = { TextButton(onDismiss, Modifier.testTag("dismiss_AdActivity")) { Text(dismissText) } },
    )
}

/**
 * The privacy notice behind the info button, with its link to the privacy policy.
 */
@Composable
internal fun OpenUrlDialog(onOpenUrl: (String) -> Unit, onDismiss: () -> Unit) {
    // The link is resolved during composition and captured by the confirm lambda; the confirm
    // button is labelled with the policy title and the dismiss button with the OK text.
    val link = stringResource(R.string.privacy_policy_link)
    ConfirmationDialog(
        stringResource(R.string.privacy_policy),
        stringResource(R.string.privacy_first) + " " + stringResource(R.string.privacy_last),
        stringResource(R.string.privacy_policy),
        stringResource(R.string.ok),
        { onOpenUrl(link) },
        onDismiss,
    )
}

/**
 * A button of the ad's screens; while loading it shows a spinner instead of its text.
 */
@Composable
internal fun CompositionButton(
    modifier: Modifier,
    onClick: (AdAction) -> Unit,
    isLoading: Boolean,
    text: String,
    placementType: PlacementType,
) {
    // While loading, the button is disabled, so taps are ignored until isLoading turns false.
    Button(onClick = { onClick(AdAction.TAP) }, modifier = modifier, enabled = !isLoading) {
        if (isLoading) CircularProgressIndicator(Modifier.size(20.dp)) else Text(text)
    }
}
