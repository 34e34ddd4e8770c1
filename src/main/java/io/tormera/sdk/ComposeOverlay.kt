package io.tormera.sdk

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * The end screen's product overlay: its no-connection dialog texts and its buy button.
 */
interface ComposeOverlay : ProductPresentation {

    fun createView(context: Context): AdViewHandle

    /**
     * isMonetizationButtonLoading is observed as state.
     */
    @Composable
    fun renderOverlay(isMonetizationButtonLoading: State<Boolean>, onClick: (AdAction) -> Unit)
}
