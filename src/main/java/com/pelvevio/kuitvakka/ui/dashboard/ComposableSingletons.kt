/*
 * Keeps two composable lambdas as object properties, created once, each drawing an 18 dp rounded
 * Material icon: a shield and a long receipt.
 */
package com.pelvevio.kuitvakka.ui.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    /**
     * A null content description marks the icon as decorative for accessibility services.
     */
    val shieldIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Shield,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The auto-mirrored variant flips horizontally in right-to-left layouts.
     */
    val receiptIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ReceiptLong,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }
}
