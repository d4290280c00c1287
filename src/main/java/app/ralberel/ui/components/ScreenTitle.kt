/*
 * Renders a text string as a screen heading, styled with the theme's headlineMedium unless the
 * caller supplies another style.
 */
package app.ralberel.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.headlineMedium) {
    Text(text, modifier = modifier, style = style)
}
