package app.ralberel

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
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
        val me = Db.member(rating = 1500)
        val (p2, p3, p4) = List(3) { Db.member() }
        val match = Db.match(me, me.id, p2.id, p3.id, p4.id)
        listOf(p2, p3, p4).forEach { Db.confirm(it, match) }
        launchApp(me.account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Рейтинг").performClick()
            compose.waitForText("Рейтинг клуба")
            compose.waitForText(me.nickname)
            // Averages 1250 and 1000: the winners gain round(32 * (1 - 0.81)) = 6.
            compose.onNodeWithText("1506").assertExists()
            compose.onAllNodesWithText("1–0").onFirst().assertExists()
            val layout = mutableListOf<TextLayoutResult>()
            compose.onNodeWithText(me.nickname).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
            assertEquals(FontWeight.SemiBold, layout.single().layoutInput.style.fontWeight)
            compose.onNodeWithText("RalbeRel Padel Club").assertExists()
        }
    }
}
