/*
 * Draws a faint info icon in the bottom-start corner of a box, and tapping it calls onShowPrivacy.
 * The padding starts from a default Rect. The callback given to paddedOnPosition writes a new Rect
 * into state, based on the icon's position and the cutout layout. Each write recomposes the column
 * with that padding.
 */
package io.tormera.sdk

import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.showInfoButton(
    fullscreenUIManager: CutoutLayout, onShowPrivacy: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the tablet check runs only once, not on every recomposition. Tablets get
    // bottom padding 8 instead of 4 and a 28 dp icon instead of 20 dp.
    val isTablet = remember { context.isTablet() }
    // Padding around the info button, updated from its position on screen
    val paddingState = remember { mutableStateOf(Rect(0, 10, 10, if (isTablet) 8 else 4)) }

    Column(
        modifier = Modifier
            .clickable { onShowPrivacy() }
            .align(Alignment.BottomStart) // Align to the bottom start of the box
            .withPadding(paddingState.value) // Apply the current padding
            .paddedOnPosition(
                paddingState.value,
                fullscreenUIManager
            ) { padding -> paddingState.value = padding },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With a null contentDescription, accessibility services read no label. The test tag lets
        // UI tests find the icon.
        Image(
            painter = painterResource(id = R.drawable.info),
            contentDescription = null,
            modifier = Modifier
                .size(if (isTablet) 28.dp else 20.dp)
                .alpha(0.4F)
                .testTag("infoButton_AdActivity") // Add test tag for testing
        )
    }
}
