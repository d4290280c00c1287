package app.ralberel

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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
}
