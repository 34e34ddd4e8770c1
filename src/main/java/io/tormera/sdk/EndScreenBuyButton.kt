/*
 * Supplies the end-screen purchase overlay in Compose and the text for the no-internet purchase
 * dialog. renderOverlay reads the button and subtitle texts from the product once. It draws a
 * full-width monetization button tied to the loading state, and adds a centered description box
 * only when a subtitle exists.
 */
package io.tormera.sdk

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.tormera.sdk.R

/**
 * End-screen purchase overlay built on SubscriptionProduct from the given ad: the buy button
 * and, when the product has a subtitle, a description box below it.
 */
internal class EndScreenBuyButton(
    ad: Ad,
) : SubscriptionProduct(ad), ComposeOverlay {

    /**
     * The subtitle. It can be null, and then renderOverlay draws no description box.
     */
    val descriptionProvider: (Context) -> String? = { context ->
        subtitleProvider(context)
    }

    /**
     * The four resource strings fill the handle in order (title, message, positive button, cancel
     * button), so swapping them swaps their roles in the dialog.
     */
    override fun createView(context: Context): AdViewHandle {
        return AdViewHandle(
            context.getString(R.string.purchase_no_internet_connection_dialog_title),
            context.getString(R.string.purchase_no_internet_connection_dialog_message),
            context.getString(R.string.purchase_no_internet_connection_dialog_positive_button),
            context.getString(R.string.purchase_no_internet_connection_dialog_cancel_button),
        )
    }

    @Composable
    override fun renderOverlay(
        isMonetizationButtonLoading: State<Boolean>,
        onClick: (AdAction) -> Unit,
    ) {
        val context = LocalContext.current
        val isTablet = context.isTablet()
        // remember with no keys computes each text once while this overlay stays in the
        // composition, so later changes from the providers or the context are not picked up.
        val buttonText = remember { longTextProvider(context) }
        val description = remember { descriptionProvider(context) }

        // Reading isMonetizationButtonLoading.value here makes Compose recompose the button each
        // time the loading state changes.
        CompositionButton(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("endScreenBuyButton_AdActivity"),
            onClick = onClick,
            isLoading = isMonetizationButtonLoading.value,
            text = buttonText,
            placementType = PlacementType.MONETIZATION
        )

        // A null subtitle leaves only the button on screen.
        if (description != null) {
            // Padding comes after background, so the colored rounded shape also covers the 20 dp
            // inset around the text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = MaterialTheme.colors.secondary,
                        shape = RoundedCornerShape(7.dp)
                    )
                    .padding(20.dp)
                    .testTag("endScreenBuyDescription_AdActivity"),
                contentAlignment = Alignment.Center
            ) {
                // Tablets get a text size range of 17 to 20 sp and other devices 10 to 16 sp; text
                // past two lines ends in an ellipsis.
                AutoSizeText(
                    description,
                    fontSizeRange = ResponsiveTextStyle(
                        textSize = if (isTablet) 17.sp.toFontSp() else 10.sp.toFontSp(),
                        maxTextSize = if (isTablet) 20.sp.toFontSp() else 16.sp.toFontSp(),
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colors.onSecondary,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = responsiveFontSize(),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
