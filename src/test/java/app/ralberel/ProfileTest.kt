/*
 * Exercises a member's profile screen: stats and partner counts after a confirmed match, invite
 * creation, Telegram linking, avatar upload and removal, switching the language, and the errors
 * ProfileViewModel reports on save. Most tests sign in as a fresh member through openProfile and
 * act on the UI. They then read the database through Db.sql to learn what the screen should show
 * or to check what it stored.
 */
package app.ralberel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.ralberel.data.model.Hand
import app.ralberel.data.model.Language
import app.ralberel.data.model.Side
import app.ralberel.ui.viewmodel.ProfileViewModel
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits for the matches screen before switching to the profile tab. The returned scenario
     * stays open for the caller to use and close.
     */
    private fun openProfile(me: Member) = launchApp(me.account).also {
        compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
        compose.onNodeWithText("Профиль").performClick()
        compose.waitForText("Редактировать")
    }

    /**
     * Scrolls first, so that targets further down the long profile are brought into view before
     * the tap.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun showsStatsPartnersInvitesAndTelegram() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        val match = Db.match(me, me.id, p2.id, p3.id, p4.id)
        // The other three players confirm. The profile must then show one match, won.
        listOf(p2, p3, p4).forEach { Db.confirm(it, match) }
        openProfile(me).use { scenario ->
            compose.waitForText("Матчей: 1 · Побед: 1 · Поражений: 0")
            compose.onNodeWithText("${p2.nickname} · 1").assertExists()
            compose.onNodeWithText("${p4.nickname} · 1").assertExists()
            click("Создать инвайт")
            val code = Db.sql("select code from invites where created_by_player_id = :'p'", "p" to me.id)
            compose.waitForText(code)
            click("Привязать Telegram")
            val app = ApplicationProvider.getApplicationContext<App>()
            var opened: Intent? = null
            // The bot link is started from the application context, so it is polled until
            // Robolectric records an activity, and that intent is kept for the check below.
            compose.await("the bot link opened") { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
            val token = Db.sql("select token from telegram_link_tokens where player_id = :'p'", "p" to me.id)
            // The start parameter is link_ plus the token the app stored for this player.
            assertEquals("https://t.me/demo_linking_assistant?start=link_$token", opened?.data.toString())
            // What the bot leaves once the user opens the link in Telegram.
            Db.sql("insert into telegram_accounts (player_id, username) values (:'p', 'padelfan')", "p" to me.id)
            // Stepping down to STARTED and back to RESUMED replays a return to the app. The screen
            // must then re-read the link and show the username inserted above.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("Telegram привязан: @padelfan")
        }
    }

    @Test
    fun avatarUploadsAndResets() {
        val me = Db.member()
        // The bytes open with the PNG signature's first four bytes followed by arbitrary data.
        // Only a byte-for-byte round trip is checked.
        val image = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        openProfile(me).use { scenario ->
            click("Загрузить фото")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                val file = File(activity.cacheDir, "me.png").apply { writeBytes(image) }
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            compose.waitForText("Убрать фото")
            val url = Db.sql("select avatar_url from players where id = :'p'", "p" to me.id)
            // The public URL must sit under the uploader's user id in the avatars bucket, and
            // fetching it must return the same bytes.
            assertTrue(url.startsWith("http://127.0.0.1:54329/storage/v1/object/public/avatars/${me.account.userId}/"))
            assertArrayEquals(image, URL(url).readBytes())
            click("Убрать фото")
            compose.waitUntilGone("Убрать фото")
        }
        assertEquals("", Db.sql("select avatar_url from players where id = :'p'", "p" to me.id))
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun languageEditSwitchesTheUi() {
        val me = Db.member()
        openProfile(me).use {
            click("Редактировать")
            compose.waitForText("Редактирование профиля")
            compose.onNodeWithText("English").performClick()
            compose.onNodeWithText("Сохранить").performClick()
            compose.waitForText("Edit")
            compose.onNodeWithText("Ranking").assertExists()
            click("Sign out")
            compose.waitForText("Получить ссылку для входа")
        }
    }

    @Test
    fun editErrorsAreMapped() {
        val me = Db.member()
        val other = Db.member()
        // Launching and closing once leaves the App signed in as me. A ProfileViewModel built from
        // its auth, profile and clubs then acts for that member without any UI.
        openProfile(me).close()
        val app = ApplicationProvider.getApplicationContext<App>()
        val vm = ProfileViewModel(app.auth, app.profile, app.clubs)
        assertEquals(false, runBlocking { vm.saveEdits(other.nickname, Hand.R, Side.DRIVE, Language.RU) })
        assertEquals("Этот никнейм уже занят", vm.uiState.value.errorMessage)
        // One rated match locks the nickname. A new name is then refused, while keeping the
        // current name with another hand and side still saves.
        Db.sql("update players set rated_match_count = 1 where id = :'p'", "p" to me.id)
        assertEquals(false, runBlocking { vm.saveEdits(Db.unique("new"), Hand.R, Side.DRIVE, Language.RU) })
        assertEquals("Имя нельзя изменить после первого матча", vm.uiState.value.errorMessage)
        assertEquals(true, runBlocking { vm.saveEdits(me.nickname, Hand.L, Side.REVES, Language.RU) })
    }
}
