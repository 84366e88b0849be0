package com.pelvevio.kuitvakka.ui.common

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** A gold-to-violet gradient border in the fancy theme; no change otherwise. */
fun Modifier.shinyBorder(isFancy: Boolean, shape: Shape): Modifier =
    if (isFancy) {
        border(2.dp, Brush.linearGradient(listOf(Color(0xFFFFC94D), Color(0xFFE29BFF), Color(0xFF7FE3FF))), shape)
    } else {
        this
    }
