/*
 * Wraps content in MaterialTheme, choosing the color scheme from the dark-mode flag and whether
 * dynamic color is allowed. On Android 12 (API S) and later with dynamicColor set, the scheme is
 * built from the device's system colors through the context. Otherwise one of the two fixed
 * schemes below is used. Each fixed scheme sets only primary, secondary and tertiary, and every
 * other role keeps the Material 3 default.
 */
package app.ralberel.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

private val LightColors = lightColorScheme(
    primary = Color(0xFF1E6F3F),
    secondary = Color(0xFFFFC107),
    tertiary = Color(0xFF0288D1),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF7BCB95),
    secondary = Color(0xFFFFD54F),
    tertiary = Color(0xFF4FC3F7),
)

@Composable
fun RalbeRelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // The API check is required because the dynamic scheme functions exist only from Android
        // 12 on. Older devices fall through to the fixed schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // For example, darkTheme true with dynamicColor false gives DarkColors at any API level.
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(
        colorScheme = colorScheme,
        content = content,
    )
}
