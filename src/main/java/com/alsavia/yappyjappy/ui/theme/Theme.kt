/*
 * Defines the app's fixed light palette, three gradient brushes, a color scheme and corner shapes,
 * which YappyTheme feeds to MaterialTheme so that wrapped composables read them from the theme.
 */
package com.alsavia.yappyjappy.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val Indigo = Color(0xFF3D348B)
val IndigoLight = Color(0xFF5E54C9)
val Violet = Color(0xFF7A5FD0)
val Coral = Color(0xFFF35B7F)
val CoralDeep = Color(0xFFD14D72)
val Sakura = Color(0xFFFFB7C5)
val SakuraSoft = Color(0xFFFFEDF1)
val Cream = Color(0xFFFFF9F4)
val InkDark = Color(0xFF2B2440)
val InkSoft = Color(0xFF6F678A)

/**
 * With no start or end offsets given, the gradient runs from the top-left to the bottom-right of
 * whatever area it fills.
 */
val HeaderGradient = Brush.linearGradient(listOf(Indigo, Violet, Coral))

val UserBubbleGradient = Brush.linearGradient(listOf(IndigoLight, Indigo))
/**
 * Fades from Cream at the top to SakuraSoft at the bottom of the filled area.
 */
val BackgroundGradient = Brush.verticalGradient(listOf(Cream, SakuraSoft))

/**
 * Color slots not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Indigo,
    onPrimary = Color.White,
    primaryContainer = IndigoLight,
    onPrimaryContainer = Color.White,
    secondary = Coral,
    onSecondary = Color.White,
    secondaryContainer = SakuraSoft,
    onSecondaryContainer = CoralDeep,
    tertiary = Sakura,
    background = Cream,
    onBackground = InkDark,
    surface = Color.White,
    onSurface = InkDark,
    surfaceVariant = SakuraSoft,
    onSurfaceVariant = InkSoft,
    outline = Sakura,
)

/**
 * Corner radii grow with each size step, from 8dp to 32dp.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

@Composable
fun YappyTheme(content: @Composable () -> Unit) {
    // Typography is not passed, so it stays at the MaterialTheme default.
    MaterialTheme(colorScheme = LightColors, shapes = AppShapes, content = content)
}
