/*
 * Draws a circular avatar: a loaded photo when a URL is present, else a bundled guest icon, else a
 * mirrored 5x5 identicon. The name's djb2 hash is the single seed for the guest icon fallback, the
 * colors and the cell pattern, so equal names get equal avatars.
 */
package app.ralberel.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ralberel.R
import coil3.compose.AsyncImage

/**
 * Must match the size of GUEST_ICONS, because the modulo in Avatar keeps indexes below this count.
 */
private const val GUEST_ICON_COUNT = 7

private val GUEST_ICONS = intArrayOf(
    R.drawable.guest_1,
    R.drawable.guest_2,
    R.drawable.guest_3,
    R.drawable.guest_4,
    R.drawable.guest_5,
    R.drawable.guest_6,
    R.drawable.guest_7,
)

private fun djb2(str: String): Int =
    str.fold(5381) { hash, ch -> hash * 33 xor ch.code }

private fun colorsFromSeed(seed: Int): IdenticonColors {
    // Both remainders are made non-negative before adding, so hue lies in 0..358; for example,
    // seed -5 gives 315 + 35 = 350.
    val hue = ((seed % 320 + 320) % 320 + (seed % 40 + 40) % 40) % 360
    return IdenticonColors(
        fg = Color.hsl(hue.toFloat(), 0.62f, 0.48f),
        bg = Color.hsl(hue.toFloat(), 0.32f, 0.92f),
    )
}

private fun cellPattern(seed: Int): BooleanArray {
    var state = seed
    // Deterministic bit stream; reseeds from the seed once all bits are consumed
    fun next(): Boolean {
        val bit = (state and 1) == 1
        state = state ushr 1
        if (state == 0) state = seed * 0x9e3779b1.toInt()
        return bit
    }
    val cells = BooleanArray(25)
    for (y in 0..4) {
        for (x in 0..2) {
            // Only columns 0..2 consume bits, 15 in all; each bit is copied to column 4 - x, so
            // column 2 maps onto itself.
            val v = next()
            cells[y * 5 + x] = v
            cells[y * 5 + (4 - x)] = v
        }
    }
    return cells
}

@Composable
fun Avatar(
    name: String?,
    photoUrl: String?,
    isGuest: Boolean = false,
    guestIndex: Int? = null,
    size: Dp = 40.dp,
) {
    if (!photoUrl.isNullOrBlank()) {
        AsyncImage(
            model = photoUrl,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape),
        )
        return
    }
    val seed = djb2(name?.ifBlank { "anonymous" } ?: "anonymous")

    if (isGuest) {
        // Adding the count before the last modulo keeps negative values in range: -3 becomes 4.
        val idx = (((guestIndex ?: seed) % GUEST_ICON_COUNT) + GUEST_ICON_COUNT) % GUEST_ICON_COUNT
        Image(
            painter = painterResource(GUEST_ICONS[idx]),
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape),
        )
        return
    }

    val colors = colorsFromSeed(seed)
    val cells = cellPattern(seed)
    Canvas(modifier = Modifier.size(size).clip(CircleShape).background(colors.bg)) {
        // Cell size uses the shorter side so the grid stays square; on a non-square canvas the
        // grid sits at the top-left.
        val cell = minOf(this.size.width, this.size.height) / 5f
        for (y in 0..4) {
            for (x in 0..4) {
                if (cells[y * 5 + x]) {
                    drawRect(
                        color = colors.fg,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}
