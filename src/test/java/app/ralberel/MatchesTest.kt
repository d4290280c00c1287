package app.ralberel

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun listShowsEachSectionAndOpensDetail() {
        val (me, p2, p3, p4, p5) = List(5) { Db.member() }
        val (p6, p7) = List(2) { Db.member() }
        Db.match(p2, p2.id, p3.id, me.id, p4.id)
        Db.match(me, me.id, p5.id, p6.id, p7.id)
        val confirmed = Db.match(p6, p6.id, p5.id, me.id, p4.id)
        listOf(p5, me, p4).forEach { Db.confirm(it, confirmed) }

        launchApp(me.account).use {
            compose.waitForText("ЖДУТ МОЕГО ПОДТВЕРЖДЕНИЯ (1)")
            compose.waitForText("ЖДУТ ПОДТВЕРЖДЕНИЯ ДРУГИХ (1)")
            Db.match(p7, p7.id, p3.id, me.id, Db.member().id)
            compose.onNodeWithContentDescription("Обновить").performClick()
            compose.waitForText("ЖДУТ МОЕГО ПОДТВЕРЖДЕНИЯ (2)")
            compose.waitForText(p6.nickname)
            compose.onNodeWithText("Все").performClick()
            compose.waitForText(p6.nickname)
            compose.onNodeWithText(p2.nickname, substring = true).performClick()
            compose.waitForText("Подтвердить")
        }
    }
}
