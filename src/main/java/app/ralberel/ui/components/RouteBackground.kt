/*
 * Fills the screen with the route's background picture, cropped to fit, and lays a translucent
 * layer over it whose color depends on dim.
 */
package app.ralberel.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import app.ralberel.ui.navigation.Route

// Full-screen background image for the route, covered by a translucent scrim.
@Composable
fun RouteBackground(route: Route, dim: Boolean) {
    Box(Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(route.background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // This layer is declared after the image, so the Box draws the scrim on top; dim picks
        // which of the two colors it uses.
        Box(
            Modifier
                .fillMaxSize()
                .background(if (dim) Color(0xA609090B) else Color(0xA6FFFFFF)),
        )
    }
}
