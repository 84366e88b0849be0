/*
 * Draws the body of a receipt preview inside a column scope. A PDF gets a centred 48 dp icon with
 * a small label, and the file itself is not loaded. An image is loaded asynchronously with Coil
 * and cropped to fill the space. Because refreshKey is read during composition, a new value such
 * as 2 recomposes the image with the URI string followed by ?v=2.
 */
package com.pelvevio.kuitvakka.ui.entry

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

internal class ReceiptPreviewContent(
    private val isPdf: Boolean,
    private val uri: Uri,
    private val refreshKey: MutableIntState
) : @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument fills the function type's parameter slot; the body never uses it.
     */
    @Composable
    override fun invoke(card: ColumnScope) {
        // isPdf is fixed at construction, so switching between PDF and image needs a new instance.
        if (isPdf) {
            // The Box fills the card and centres the column; Top arrangement only stacks the icon
            // above the label.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // With a null description, accessibility services skip the icon and rely on
                    // the label text.
                    Icon(
                        imageVector = Icons.Rounded.PictureAsPdf,
                        contentDescription = null,
                        modifier = Modifier.size(48.dp)
                    )
                    Text("PDF Receipt", style = MaterialTheme.typography.labelSmall)
                }
            }
        } else {
            // Appending the refresh key makes the image reload when it changes.
            AsyncImage(
                model = "$uri?v=${refreshKey.intValue}",
                contentDescription = "Captured Receipt",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
