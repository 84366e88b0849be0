/*
 * Holds one composable lambda that draws the rounded close icon, labelled "Close" for
 * accessibility.
 */
package com.pelvevio.kuitvakka.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val closeIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Rounded.Close, "Close")
    }
