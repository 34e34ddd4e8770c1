/*
 * Shows a drawable resource filling all available space inside a 2 dp inset. It is stretched to
 * fit without keeping its aspect ratio and has no accessibility description.
 */
package io.tormera.sdk

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun PaddedImage(imageResId: Int) {
    Image(
        painter = painterResource(id = imageResId),
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .padding(2.dp),
        contentScale = ContentScale.FillBounds,
    )
}
