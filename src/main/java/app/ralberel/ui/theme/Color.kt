/*
 * Declares fixed color constants that the rest of the theme package can share.
 */
package app.ralberel.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette.
val Indigo600 = Color(0xFF4F46E5)
val Indigo500 = Color(0xFF6366F1)
val Indigo400 = Color(0xFF818CF8)
val Indigo50  = Color(0xFFEEF2FF)
val Indigo900 = Color(0xFF312E81)
val Violet600 = Color(0xFF7C3AED)
val Fuchsia500 = Color(0xFFD946EF)
val Fuchsia600 = Color(0xFFC026D3)

/**
 * Each value is an ARGB literal, and its leading FF byte makes the color fully opaque.
 */
val Zinc50  = Color(0xFFFAFAFA)
val Zinc100 = Color(0xFFF4F4F5)
val Zinc200 = Color(0xFFE4E4E7)
val Zinc300 = Color(0xFFD4D4D8)
val Zinc500 = Color(0xFF71717A)
val Zinc700 = Color(0xFF3F3F46)
val Zinc800 = Color(0xFF27272A)
val Zinc900 = Color(0xFF18181B)
val Zinc950 = Color(0xFF09090B)

/**
 * Emerald and Amber each come as a 600 and 50 pair, while Red has only a 600 shade.
 */
val Emerald600 = Color(0xFF059669)
val Emerald50  = Color(0xFFECFDF5)
val Amber600   = Color(0xFFD97706)
val Amber50    = Color(0xFFFFFBEB)
val Red600     = Color(0xFFDC2626)
