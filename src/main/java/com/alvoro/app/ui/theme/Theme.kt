/*
 * Builds the app's Material 3 theme. It combines a light color scheme drawn from the palette with
 * a typography set in which every role uses one bundled font, and AlvoroTheme applies both to its
 * content.
 */
package com.alvoro.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.alvoro.app.R

/**
 * Only the listed roles are set; every other role keeps the lightColorScheme default. Secondary
 * equals primary, so secondary-colored components look the same as primary ones.
 */
private val AppColors = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    secondary = BrandBlue,
    onSecondary = Color.White,
    background = Color.White,
    onBackground = TextBlack,
    surface = Color.White,
    onSurface = TextBlack,
    error = DangerRed
)

/**
 * All three weights point at the same font resource, so asking for Normal, Medium or Bold loads
 * the same file.
 */
val YaHeiFamily = FontFamily(
    Font(R.font.msyh, FontWeight.Normal),
    Font(R.font.msyh, FontWeight.Medium),
    Font(R.font.msyh, FontWeight.Bold)
)

/**
 * Roles that are not listed keep Material defaults, which do not use YaHeiFamily. Each style also
 * fixes a color. Text using a style takes that color unless a color is passed, so labelLarge text
 * is white even on a white surface.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(
        fontFamily = YaHeiFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 30.sp,
        color = TextBlack
    ),
    titleMedium = TextStyle(
        fontFamily = YaHeiFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 26.sp,
        color = TextBlack
    ),
    titleSmall = TextStyle(
        fontFamily = YaHeiFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        lineHeight = 22.sp,
        color = TextBlack
    ),
    bodyLarge = TextStyle(
        fontFamily = YaHeiFamily,
        fontSize = 15.sp,
        lineHeight = 24.sp,
        color = TextBlack
    ),
    bodyMedium = TextStyle(
        fontFamily = YaHeiFamily,
        fontSize = 13.sp,
        lineHeight = 21.sp,
        color = TextBlack
    ),
    bodySmall = TextStyle(
        fontFamily = YaHeiFamily,
        fontSize = 11.sp,
        lineHeight = 17.sp,
        color = TextGray
    ),
    labelLarge = TextStyle(
        fontFamily = YaHeiFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        color = Color.White
    ),
    labelMedium = TextStyle(
        fontFamily = YaHeiFamily,
        fontSize = 13.sp,
        color = TextGray
    ),
    labelSmall = TextStyle(
        fontFamily = YaHeiFamily,
        fontSize = 10.sp,
        color = TextGray
    )
)

/**
 * Always applies the light scheme; nothing here switches on system dark mode. Content must be
 * wrapped in this to get the app colors and fonts.
 */
@Composable
fun AlvoroTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AppColors,
        typography = AppTypography,
        content = content
    )
}
