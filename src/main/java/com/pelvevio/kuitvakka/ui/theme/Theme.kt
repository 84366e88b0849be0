package com.pelvevio.kuitvakka.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** True while the fancy theme is on, so components can add its gradient borders. */
val LocalIsFancyTheme = staticCompositionLocalOf { false }

private val LightColors = lightColorScheme(
    primary = Color(0xFF2E6B30),
    secondary = Color(0xFF52634F),
    tertiary = Color(0xFF38656A),
    tertiaryContainer = Color(0xFFBCEBF0),
    onTertiaryContainer = Color(0xFF002023)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF94D88F),
    secondary = Color(0xFFB9CCB4),
    tertiary = Color(0xFFA0CFD4),
    tertiaryContainer = Color(0xFF1F4D52),
    onTertiaryContainer = Color(0xFFBCEBF0)
)

private val FancyColors = darkColorScheme(
    primary = Color(0xFFFFC94D),
    onPrimary = Color(0xFF3A2A00),
    secondary = Color(0xFFE29BFF),
    tertiary = Color(0xFF7FE3FF),
    background = Color(0xFF1A1029),
    surface = Color(0xFF24173A),
    surfaceContainer = Color(0xFF2E1F48),
    onBackground = Color(0xFFF1E7FF),
    onSurface = Color(0xFFF1E7FF)
)

@Composable
fun KuitvakkaTheme(
    darkTheme: Boolean,
    fancy: Boolean,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        fancy -> FancyColors
        darkTheme -> DarkColors
        else -> LightColors
    }
    CompositionLocalProvider(LocalIsFancyTheme provides fancy) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
