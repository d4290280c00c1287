package app.ralberel

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.ralberel.ui.RalbeRelApp
import app.ralberel.ui.theme.RalbeRelTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val auth = (application as App).auth
        // The launch intent may be the email sign-in link.
        auth.handleIntent(intent)
        // The club's own colours: the wallpaper-based scheme reads as black on the Robolectric host.
        setContent { RalbeRelTheme(dynamicColor = false) { RalbeRelApp(auth) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (application as App).auth.handleIntent(intent)
    }
}
