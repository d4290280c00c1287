/*
 * Covers both ways of signing in from the login screen: a mailed link and a Google account. The
 * email test reads the mail written to /tmp/ralberel/mail.txt and requests the link by hand. It
 * then launches MainActivity again with the deep link that the request redirects to.
 */
package app.ralberel

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun emailLinkSignsIn() {
        val email = Db.unique("mail") + "@example.com"
        // This has no @, so it must be refused before any mail is sent, as the check after the
        // launch confirms.
        val notAnAddress = Db.unique("olga") + " at example"
        launchApp().use {
            compose.waitForText("Получить ссылку для входа")
            compose.onNodeWithText("Email").performTextInput(notAnAddress)
            compose.onNodeWithText("Получить ссылку для входа").performClick()
            compose.waitForText("Unable to validate email address")
            compose.onNodeWithText("Email").performTextReplacement(email)
            compose.onNodeWithText("Получить ссылку для входа").performClick()
            compose.waitForText("Ссылка отправлена")
        }
        val mail = File("/tmp/ralberel/mail.txt").readText()
        assertFalse(mail.contains(notAnAddress))
        // Takes the first http line after this recipient's To: header. If there is no such line,
        // first throws.
        val link = mail.lines().dropWhile { it != "To: $email" }.first { it.startsWith("http") }
        val opened = URL(link).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header yields the app's deep link rather
        // than being fetched.
        opened.instanceFollowRedirects = false
        val deepLink = opened.getHeaderField("Location")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).use {
            compose.waitForText("Регистрация игрока")
            compose.waitForText(email)
        }
    }

    @Test
    fun googleAccountSignsIn() {
        val email = Db.unique("google") + "@example.com"
        // The email goes in as googleAccount. The Google button must then sign in with it, and the
        // registration screen must show that email.
        launchApp(googleAccount = email).use {
            compose.waitForText("Войти через Google")
            compose.onNodeWithText("Войти через Google").performClick()
            compose.waitForText("Регистрация игрока")
            compose.waitForText(email)
        }
    }
}
