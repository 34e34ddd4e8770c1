/*
 * Draws an optional bitmap, falling back to a bundled reward drawable when none is loaded. The
 * sized variant picks a device-dependent size and delegates to the basic renderer.
 */
package io.tormera.sdk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Provides a composable to render dynamic images

@Composable
fun DynamicImage(bitmap: ImageBitmap?, modifier: Modifier) {

    // With no bitmap, the caller's modifier goes straight onto the placeholder, which gets no
    // rounded clipping.
    if (bitmap == null) {
        Image(
            painterResource(R.drawable.reward),
            contentDescription = "Default Dynamic Image",
            modifier = modifier,
        )
        return
    }

    // The box takes the caller's modifier, and the bitmap is centred inside it with corners
    // clipped to 6dp.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            bitmap,
            contentDescription = "Loaded Dynamic Image",
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(6.dp))
        )
    }
}

@Composable
fun DynamicImageSized(bitmap: ImageBitmap?, modifier: Modifier = Modifier) {

    val context = LocalContext.current

    // Remembered so the tablet check runs once while this call stays in the composition, not on
    // every recomposition.
    val isTabletDevice = remember {
        context.isTablet()
    }

    // The size is appended after the caller's modifier, giving 80dp on tablets and 50dp otherwise.
    DynamicImage(
        bitmap, modifier.size(
            if (isTabletDevice) 80.dp else 50.dp
        )
    )
}
