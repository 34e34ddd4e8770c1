/*
 * Defines the SDK's fixed light Material palette with a black background and wraps content in a
 * MaterialTheme that uses it. AppTheme first finds the hosting window, either from a dialog or by
 * walking the context chain to an Activity. Outside edit mode, it then paints the status bar black
 * and hides the system bars after each successful composition.
 */
package io.tormera.sdk

import android.content.ContextWrapper
import android.app.Activity
import android.view.Window
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

val palette = lightColors(
    primary            = TormeraPalette.accentColor,
    primaryVariant     = TormeraPalette.primaryColor,
    secondary          = TormeraPalette.surfaceVariantColor,
    secondaryVariant   = TormeraPalette.disabledColor,
    background         = Color.Black,
    surface            = TormeraPalette.surfaceColor,

    onPrimary          = Color.Black,
    onSecondary        = TormeraPalette.lightTextColor,
    onBackground       = TormeraPalette.lightTextColor,
    onSurface          = TormeraPalette.lightTextColor,
)

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    useStatusBar: Boolean = true,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Inside a dialog, the view's parent provides the dialog's own window, which is used in place
    // of the Activity's window.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    val window: Window? = dialogWindow ?: run {
        var ctx = view.context
        var window: Window? = null
        // Unwraps ContextWrapper layers until an Activity is found; if none is found, window stays
        // null and the bar styling is skipped.
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                window = ctx.window
                break
            }
            ctx = ctx.baseContext
        }
        window
    }

    if (!view.isInEditMode && useStatusBar && window != null) SideEffect {
        window.statusBarColor = palette.background.toArgb()

        // A true value requests dark status bar icons; the bar is black, so light ones are kept.
        WindowCompat.getInsetsController(window, view)?.isAppearanceLightStatusBars = false

        val w = WindowInsetsControllerCompat(window, window.decorView)
        w.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars come back briefly on a swipe from the screen edge and then hide again.
        w.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    MaterialTheme(
        colors = palette,
        typography = Typography(),
        content = content
    )
}
