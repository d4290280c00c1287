/*
 * Fills in the new-match form end to end and checks the stored match. Players are chosen through
 * the search field, and set scores go into fields labelled "A" and "B". After sending, the app
 * opens the new match's detail.
 */
package app.ralberel

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewMatchTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Types [query] into the first search field and clicks the clickable, non-editable node whose
     * text is [choice]. That node is either a player result or the offer to add a guest.
     */
    private fun pick(query: String, choice: String) {
        compose.onAllNodesWithText("Поиск игрока")[0].performScrollTo().performTextInput(query)
        val result = hasText(choice) and hasClickAction() and !hasSetTextAction()
        compose.waitFor(result)
        compose.onNode(result).performScrollTo().performClick()
    }

    @Test
    fun submitsMatchWithGuestAndShowsItsDetail() {
        val (me, partner, opponent) = List(3) { Db.member() }
        val guest = Db.unique("Guest")
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithContentDescription("Новый матч").performClick()
            compose.waitForText("Поиск игрока")
            // Sending the empty form first shows the prompt to pick a partner and both opponents.
            compose.onNodeWithText("Отправить").performScrollTo().performClick()
            compose.waitForText("Выберите партнёра и обоих соперников")
            pick(partner.nickname, partner.nickname)
            pick(opponent.nickname, opponent.nickname)
            // No player has this name, so the choice is the offer to add it as a guest.
            pick(guest, "Добавить гостя «$guest»")
            // Fields alternate A and B, so entry i goes to field i / 2 of its side. i=0 puts 6 in
            // A[0], i=1 puts 3 in B[0], i=2 puts 6 in A[1], and i=3 puts 4 in B[1].
            listOf("6", "3", "6", "4").forEachIndexed { i, games ->
                compose.onAllNodesWithText(if (i % 2 == 0) "A" else "B")[i / 2].performScrollTo().performTextInput(games)
            }
            compose.onNodeWithText("Отправить").performScrollTo().performClick()
            compose.waitForText("Подтверждения")
            compose.waitForText(guest)
        }
        // Team A won both sets, the match awaits confirmation, and two confirmation rows exist for
        // it.
        assertEquals(
            "A|pending_confirmation|2",
            Db.sql("""select winning_side || '|' || status || '|' || (select count(*) from match_confirmations c where c.match_id = m.id)
                      from matches m where created_by_player_id = :'me'""", "me" to me.id),
        )
    }

    @Test
    fun oneSetMatchKeepsSetOneAndSubmitsOneSet() {
        val (me, partner, opponent, opponent2) = List(4) { Db.member() }
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithContentDescription("Новый матч").performClick()
            compose.waitForText("Поиск игрока")
            listOf(partner, opponent, opponent2).forEach { pick(it.nickname, it.nickname) }
            compose.onAllNodesWithText("A")[0].performScrollTo().performTextInput("6")
            compose.onAllNodesWithText("B")[0].performScrollTo().performTextInput("2")
            // Set one is entered before switching to one set, so the switch must keep it.
            compose.onNodeWithText("Один сет").performScrollTo().performClick()
            compose.onNodeWithText("Отправить").performScrollTo().performClick()
            compose.waitForText("Подтверждения")
        }
        // Stored as one_set with the single set 6-2.
        assertEquals(
            "one_set|6-2",
            Db.sql("""select format || '|' || (select string_agg(games_a || '-' || games_b, ',') from match_sets s where s.match_id = m.id)
                      from matches m where created_by_player_id = :'me'""", "me" to me.id),
        )
    }
}
