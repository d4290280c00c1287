/*
 * Exercises the match detail screen: confirming as the last pending player, rejecting, and
 * deleting one's own match. A database-only test checks that a non-creator's delete leaves the
 * match in place. The UI tests open a match by clicking the list card that contains a nickname
 * found only in that match.
 */
package app.ralberel

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits for the card, opens it, then waits for "Подтверждения" so the detail screen is loaded
     * before the caller acts.
     */
    private fun open(cardText: String) {
        compose.waitForText(cardText)
        compose.onNodeWithText(cardText, substring = true).performClick()
        compose.waitForText("Подтверждения")
    }

    @Test
    fun lastConfirmationConfirmsAndRatesTheMatch() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        val match = Db.match(p2, p2.id, p3.id, me.id, p4.id)
        Db.confirm(p3, match)
        // With p3 and p4 done, my confirmation is the last one outstanding.
        Db.confirm(p4, match)
        launchApp(me.account).use {
            open(p3.nickname)
            compose.onNodeWithText("Подтвердить").performScrollTo().performClick()
            compose.waitUntilGone("Подтвердить")
            compose.onNodeWithText("ждём").assertDoesNotExist()
        }
        assertEquals("confirmed|984|1", Db.sql(
            "select m.status || '|' || p.rating || '|' || p.rated_match_count from matches m, players p where m.id = :'m' and p.id = :'me'",
            "m" to match, "me" to me.id))
    }

    @Test
    fun rejectDisputesAndCreatorDeletes() {
        val (me, p2, p3, p4, p5) = List(5) { Db.member() }
        // p3 plays only in theirs and p5 only in mine, so each nickname picks out one card.
        val theirs = Db.match(p2, p2.id, p3.id, me.id, p4.id)
        val mine = Db.match(me, me.id, p4.id, p2.id, p5.id)
        launchApp(me.account).use { scenario ->
            open(p3.nickname)
            compose.onNodeWithText("Отклонить").performScrollTo().performClick()
            compose.waitForText("отклонил")
            // Returns to the list through the activity's back dispatcher before opening the second
            // match.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            open(p5.nickname)
            compose.onNodeWithText("Удалить").performScrollTo().performClick()
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
        }
        assertEquals("disputed", Db.sql("select status from matches where id = :'m'", "m" to theirs))
        assertEquals("0", Db.sql("select count(*) from matches where id = :'m'", "m" to mine))
    }

    @Test
    fun onlyTheCreatorMayDelete() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        val match = Db.match(p2, p2.id, p3.id, me.id, p4.id)
        Db.asUser(me.account, "set role authenticated; delete from matches where id = :'m';", "m" to match)
        assertEquals("1", Db.sql("select count(*) from matches where id = :'m'", "m" to match))
    }
}
