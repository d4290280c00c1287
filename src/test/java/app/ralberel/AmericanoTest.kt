/*
 * Drives the americano screens end to end under Robolectric against the backend's database. Each
 * test seeds members and sessions through Db, launches the app signed in as one of them, and steps
 * through the UI with the Compose test rule. Most tests then read the database with Db.sql to
 * check what the screens wrote. Every test waits for "ПОДТВЕРЖДЁННЫЕ" so the signed-in start
 * screen is up before it taps "Американо". Session names come from Db.unique, so each test finds
 * its own rows among those other tests leave in the shared database.
 */
package app.ralberel

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import app.ralberel.data.americano.findBestSeating
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AmericanoTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns the top edge, in root coordinates, of the first node whose text contains [text];
     * comparing two such values tells which row sits higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun listShowsMySessionsInProgressFirst() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        val old = Db.unique("Old")
        // The first session is created and then abandoned by its creator, so my list holds one
        // abandoned session and one in progress.
        Db.asUser(me.account, "select abandon_americano_session(:'s');", "s" to Db.americano(me, listOf(me, p2, p3, p4), old))
        val current = Db.unique("Current")
        Db.americano(me, listOf(me, p2, p3, p4), current)
        val others = Db.unique("Others")
        // A session that p2 creates without me, which my list must leave out.
        Db.americano(p2, listOf(p2, p3, p4, Db.member()), others)
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Американо").performClick()
            compose.waitForText(old)
            // A smaller top means higher on screen, so the in-progress session is listed above the
            // abandoned one.
            assertTrue(top(current) < top(old))
            compose.onNodeWithText(others, substring = true).assertDoesNotExist()
            compose.onNodeWithText(current, substring = true).performClick()
            // The session screen shows "Раунд 3", in line with the three stored rounds that the
            // next test finds for a four-player session.
            compose.waitForText("Раунд 3")
        }
    }

    @Test
    fun createsAFourPlayerSession() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        val name = Db.unique("Friday")
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Американо").performClick()
            compose.waitForText("Новое")
            compose.onNodeWithText("Новое").performClick()
            listOf(p2, p3, p4).forEach(::pick)
            // The points field starts at 24. 70 lies outside the allowed range, so the screen
            // shows the bounds 12 to 64 before the value is set back to a valid 20.
            compose.onNodeWithText("24").performTextReplacement("70")
            compose.waitForText("Очков за раунд: от 12 до 64")
            compose.onNodeWithText("70").performTextReplacement("20")
            // The session name goes into the second editable field on the form.
            compose.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput(name)
            compose.onNodeWithText("Создать").performScrollTo().performClick()
            compose.waitForText("Раунд 3")
            compose.waitForText(name)
        }
        // Joins player count, points per round and the number of stored rounds, so "4|20|3" checks
        // all three in one query.
        assertEquals("4|20|3", Db.sql(
            "select player_count || '|' || points_per_round || '|' || (select count(*) from americano_rounds r where r.session_id = s.id) from americano_sessions s where name = :'n'",
            "n" to name))
    }

    /**
     * Types the nickname into the first search field, then clicks the result. The result is a
     * clickable node with that text that is not itself editable, which excludes the search field
     * now holding the same text.
     */
    private fun pick(p: Member) {
        compose.onAllNodesWithText("Поиск игрока")[0].performScrollTo().performTextInput(p.nickname)
        val result = hasText(p.nickname) and hasClickAction() and !hasSetTextAction()
        compose.waitFor(result)
        compose.onNode(result).performScrollTo().performClick()
    }

    @Test
    fun eightPlayersAreSeatedBySkill() {
        val players = List(8) { Db.member() }
        val skills = intArrayOf(9, 9, 8, 8, 1, 1, 0, 0)
        launchApp(players[0].account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Американо").performClick()
            compose.waitForText("Новое")
            compose.onNodeWithText("Новое").performClick()
            compose.waitForText("8 игроков")
            compose.onNodeWithText("8 игроков").performClick()
            // Players are picked in list order, so players[i] owns the i-th skill row and the i-th
            // skill value, which the seat check below relies on.
            players.drop(1).forEach(::pick)
            // Each skill control starts at "5", and no value in skills is 5. After each choice the
            // first remaining "5" is therefore the next unset row, so index [0] walks the rows in
            // order.
            for (skill in skills) {
                compose.onAllNodes(hasText("5") and hasClickAction())[0].performScrollTo().performClick()
                compose.onNode(hasText("$skill") and hasAnyAncestor(isPopup())).performClick()
            }
            compose.waitForText("Места будут расставлены по уровню")
            compose.onNodeWithText("Создать").performScrollTo().performClick()
            compose.waitForText("ELO-balanced")
        }
        val seats = Db.sql(
            "select string_agg(sp.player_id::text, ',' order by sp.seat) from americano_session_players sp " +
                "join americano_sessions s on s.id = sp.session_id where s.created_by_player_id = :'me'",
            "me" to players[0].id,
        )
        // findBestSeating's permutation gives one players index per seat. Mapped to ids and
        // joined, it must equal the seat order the backend stored for my session.
        assertEquals(findBestSeating(skills).permutation.joinToString(",") { players[it].id }, seats)
    }

    @Test
    fun scoreUpdatesStandingsAndCreatorAbandons() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        val name = Db.unique("Scored")
        Db.americano(me, listOf(me, p2, p3, p4), name)
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Американо").performClick()
            compose.waitForText(name)
            compose.onNodeWithText(name, substring = true).performClick()
            compose.waitForText("Раунд 1")
            // Opens the first unscored match of round 1, shown as "—".
            compose.onAllNodes(hasText("—") and hasClickAction())[0].performScrollTo().performClick()
            compose.waitForText("Сумма должна быть 24")
            compose.onNodeWithText("Очки team A").performTextInput("15")
            compose.onNodeWithText("Очки team B").performTextInput("10")
            // 15 + 10 = 25 is not the session's default 24 points, so saving stays disabled until
            // team B is changed to 9 (15 + 9 = 24).
            compose.onNodeWithText("Сохранить").assertIsNotEnabled()
            compose.onNodeWithText("Очки team B").performTextReplacement("9")
            compose.onNodeWithText("Сохранить").performClick()
            compose.waitForText("15 : 9")
            compose.onNodeWithText("Отменить сессию").performScrollTo().performClick()
            compose.onNodeWithText("Abandon").performClick()
            compose.waitUntilGone("Раунд 1")
            compose.onNodeWithText("Новое").assertExists()
        }
        // The standings by seat read 15|9|9|15. Seats go me, p2, p3, p4, so after the one scored
        // match seats 1 and 4 hold team A's 15 points and seats 2 and 3 hold team B's 9.
        assertEquals("15|9|9|15", Db.sql(
            "select string_agg(total_points::text, '|' order by seat) from americano_session_standings st join americano_sessions s on s.id = st.session_id where s.name = :'n'",
            "n" to name))
        assertEquals("abandoned", Db.sql("select status from americano_sessions where name = :'n'", "n" to name))
    }
}
