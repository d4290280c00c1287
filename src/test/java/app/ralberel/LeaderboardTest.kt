/*
 * Checks the club leaderboard for a member after one rated match. Their row shows the stored
 * rating and a 1–0 record in semi-bold text. A refresh brings in the rating after a second match,
 * and the rules tab opens.
 */
package app.ralberel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import kotlin.random.Random
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun clubRowsShowRatingWinsAndLosses() {
        // A random start between 1500 and 2499 makes the rating text unlikely to match other
        // numbers on the board.
        val me = Db.member(rating = 1500 + Random.nextInt(1000))
        // Reads the stored rating afresh on each call, so it follows any change the matches make.
        fun myRating() = Db.sql("select rating from players where id = :'p'", "p" to me.id)
        val (p2, p3, p4) = List(3) { Db.member() }
        val match = Db.match(me, me.id, p2.id, p3.id, p4.id)
        // All three other players confirm, so the match is confirmed before the app starts.
        listOf(p2, p3, p4).forEach { Db.confirm(it, match) }
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Рейтинг").performClick()
            compose.waitForText("Рейтинг клуба")
            compose.waitForText(me.nickname)
            compose.onNodeWithText(myRating()).assertExists()
            compose.onNodeWithText("RalbeRel Padel Club").assertExists()
            compose.onAllNodesWithText("1–0").onFirst().assertExists()
            val layout = mutableListOf<TextLayoutResult>()
            // Calls the node's GetTextLayoutResult action to collect the laid-out text. Its style
            // carries the font weight used for my own row.
            compose.onNodeWithText(me.nickname).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            assertEquals(FontWeight.SemiBold, layout.single().layoutInput.style.fontWeight)
            val rematch = Db.match(p2, p2.id, me.id, p3.id, Db.member().id)
            listOf(me, p3).forEach { Db.confirm(it, rematch) }
            compose.onNodeWithContentDescription("Обновить").performClick()
            // Waits until the rating now stored in the database appears after the refresh.
            compose.waitForText(myRating())
            compose.onNodeWithText("Правила").performClick()
            compose.waitForText("Начальный рейтинг — 1000")
        }
    }
}
