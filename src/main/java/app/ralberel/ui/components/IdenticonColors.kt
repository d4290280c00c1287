/*
 * Holds the foreground cell color and the background fill for one generated identicon.
 */
package app.ralberel.ui.components

import androidx.compose.ui.graphics.Color

internal data class IdenticonColors(val fg: Color, val bg: Color)
