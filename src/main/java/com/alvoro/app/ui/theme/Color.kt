/*
 * Defines the app palette as ARGB Compose colors, where the leading FF byte means fully opaque.
 * Many names are aliases rather than new values. Cinnabar, SealRed and CinnabarDeep follow the
 * brand blues, and InkBlack, TextPrimary, InkGray and TextSecondary follow the text colors.
 * Editing a base color therefore changes every alias built on it.
 */
package com.alvoro.app.ui.theme

import androidx.compose.ui.graphics.Color

val BrandBlue = Color(0xFF0166FF)
val BrandBlueDeep = Color(0xFF0049D8)
val BrandBlueLight = Color(0xFF4A8EFF)

val ButtonBlueStart = Color(0xFF7FCBE8)
val ButtonBlueEnd = Color(0xFF55B3DE)

val TextBlack = Color(0xFF1A1A1A)
val TextGray = Color(0xFF666666)
val LineGray = Color(0xFFE8E8E8)
val BgGray = Color(0xFFF7F8FA)
val PaperLight = Color(0xFFF7F1E3)
val PaperDeep = Color(0xFFEDE2CA)

/**
 * These aliases copy the blue constants above, so they render blue.
 */
val Cinnabar = BrandBlue
val CinnabarDeep = BrandBlueDeep
val Gold = Color(0xFFB08D3E)
val GoldLight = Color(0xFFD9BC7A)
val Indigo = Color(0xFF2C3E50)
val Bamboo = Color(0xFF4A6B57)
val InkBlack = TextBlack
val InkGray = TextGray

// Alias
val SealRed = BrandBlue
val StarGold = Color(0xFFD4A017)

/**
 * These aliases chain through other aliases: TextPrimary resolves to InkBlack, which resolves to
 * TextBlack.
 */
val BrandGold = Gold
val BrandBlue2 = Indigo
val BrandBg = Color(0xFFFFFFFF)
val TextPrimary = InkBlack
val TextSecondary = InkGray
val StarYellow = StarGold
val DangerRed = Color(0xFFD32F2F)
val CardWhite = Color(0xFFFFFFFF)
