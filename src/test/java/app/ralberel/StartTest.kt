/*
 * Checks start-up: the signed-out login screen, a player's saved language, recovery when the first
 * player load fails, and that a token refresh leaves the auth state at Ready. Accounts and players
 * are created through Db before launchApp. The last two tests read App.auth.state directly rather
 * than only the UI.
 */
package app.ralberel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.ralberel.data.AuthState
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun signedOutShowsLoginInRussian() {
        launchApp().use {
            compose.waitForText("Получить ссылку для входа")
            compose.onNodeWithText("Войти через Google").assertIsDisplayed()
        }
    }

    @Test
    fun playerShowsMatchesInTheirLanguage() {
        val account = Db.account()
        Db.player(account, language = "en")
        launchApp(account).use {
            compose.waitForText("CONFIRMED")
            compose.onNodeWithText("Ranking").assertIsDisplayed()
        }
    }

    @Test
    fun aFailedPlayerLoadIsTriedAgain() {
        val account = Db.account()
        Db.player(account)
        val app = ApplicationProvider.getApplicationContext<App>()
        val scenario = Db.unreadable("players") {
            launchApp(account).also {
                // Gives the failing load a second. The state must still be Loading, not an error
                // or a signed-out state.
                Thread.sleep(1000)
                assertEquals(AuthState.Loading, app.auth.state.value)
            }
        }
        // The activity was launched while players was unreadable and is used after the block ends.
        // It must still reach the ranking without a relaunch, so the load has to be retried.
        scenario.use { compose.waitForText("Рейтинг") }
    }

    @Test
    fun tokenRefreshKeepsThePlayerReady() {
        val account = Db.account()
        Db.player(account)
        launchApp(account).use {
            compose.waitForText("Рейтинг")
            val app = ApplicationProvider.getApplicationContext<App>()
            val seen = mutableListOf<String>()
            // Unconfined runs the collector at once on this thread, so the current state is
            // recorded before the refresh starts.
            val watch = CoroutineScope(Dispatchers.Unconfined).launch { app.auth.state.collect { seen += it::class.simpleName!! } }
            runBlocking { app.client.auth.refreshCurrentSession() }
            // The pause lets any state changes caused by the refresh arrive before collection
            // stops.
            Thread.sleep(1000)
            watch.cancel()
            // distinct collapses repeats, so any other state seen during the refresh would add a
            // second name.
            assertEquals(listOf("Ready"), seen.distinct())
        }
    }
}
