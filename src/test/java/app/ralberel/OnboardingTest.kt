/*
 * Drives the registration screen that a signed-in account without a player sees, under Robolectric
 * against the database reached through Db. Each test creates its own accounts and unique
 * nicknames, launches the app, steps through the form, and where needed checks the players and
 * invites rows after the activity has closed.
 */
package app.ralberel

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun inviteCodeRegistersPlayerInInvitersClub() {
        // The code comes from create_invite run as the inviter's own account, so the invite
        // belongs to that player.
        val inviter = Db.member()
        val code = Db.asUser(inviter.account, "select create_invite();")
        val nickname = Db.unique("new")
        launchApp(Db.account()).use {
            compose.waitForText("Регистрация игрока")
            compose.onNodeWithText("Никнейм").performTextInput(nickname)
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            // The first submit has no code, so the form must ask for one before anything is saved.
            compose.waitForText("Введите действующий инвайт-код")
            // The code is typed in lower case, so the test passes only if the code is matched
            // regardless of case.
            compose.onNodeWithText("Инвайт-код").performTextInput(code.lowercase())
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
        }
        assertEquals(
            Db.sql("select club_id from players where id = :'id'", "id" to inviter.id),
            Db.sql("select club_id from players where nickname = :'n'", "n" to nickname),
        )
        // Postgres prints a true boolean as t, so this checks that the invite was marked used.
        assertEquals("t", Db.sql("select used_at is not null from invites where code = :'c'", "c" to code))
    }

    @Test
    fun nicknameErrorsAreShown() {
        val taken = Db.member()
        launchApp(Db.account()).use {
            compose.waitForText("Регистрация игрока")
            compose.onNodeWithText("Никнейм").performTextInput("ab")
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            // Two letters fall below the 3 to 30 range, and the form rejects them before it asks
            // for any invite.
            compose.waitForText("Имя должно быть 3-30 символов")
            val code = Db.asUser(taken.account, "select create_invite();")
            // The taken nickname in upper case must still count as taken. That error appears only
            // once a valid invite is supplied.
            compose.onNodeWithText("Никнейм").performTextReplacement(taken.nickname.uppercase())
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            compose.waitForText("Введите действующий инвайт-код")
            compose.onNodeWithText("Инвайт-код").performTextInput(code)
            compose.onNodeWithText("Зарегистрироваться").performScrollTo().performClick()
            compose.waitForText("Этот никнейм уже занят")
        }
    }

    @Test
    fun signOutReturnsToLogin() {
        launchApp(Db.account()).use {
            compose.waitForText("Регистрация игрока")
            compose.onNodeWithText("Выйти").performScrollTo().performClick()
            compose.waitForText("Получить ссылку для входа")
        }
    }
}
