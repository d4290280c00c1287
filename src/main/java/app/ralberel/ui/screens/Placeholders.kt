/*
 * Shows a centered placeholder message for any screen not built yet, built from the screen name
 * the caller passes in.
 */
package app.ralberel.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ComingSoon(name: String) {
    // Fills the whole screen with 24 dp padding so the message stays centered on every size.
    Box(
        Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text("$name — coming soon")
    }
}
