/*
 * Checks the matches list and the repository behind it. The list sections show matches awaiting my
 * confirmation or others'. The refresh button and the "Все" filter work, and a card opens its
 * detail. confirmedForMe returns my 30 most recently confirmed matches, newest first.
 */
package app.ralberel

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        // p2 created this one, so it awaits my confirmation.
        Db.match(p2, p2.id, p3.id, me.id, p4.id)
        Db.match(me, me.id, p5.id, p6.id, p7.id)
        val confirmed = Db.match(p6, p6.id, p5.id, me.id, p4.id)
        // All three non-creators confirm, so this match leaves both pending sections.
        listOf(p5, me, p4).forEach { Db.confirm(it, confirmed) }

        launchApp(me.account).use {
            compose.waitForText("ЖДУТ МОЕГО ПОДТВЕРЖДЕНИЯ (1)")
            compose.waitForText("ЖДУТ ПОДТВЕРЖДЕНИЯ ДРУГИХ (1)")
            // Added while the screen is open, so the count reaches 2 after the refresh below.
            Db.match(p7, p7.id, p3.id, me.id, Db.member().id)
            compose.onNodeWithContentDescription("Обновить").performClick()
            compose.waitForText("ЖДУТ МОЕГО ПОДТВЕРЖДЕНИЯ (2)")
            compose.waitForText(p6.nickname)
            compose.onNodeWithText("Все").performClick()
            compose.waitForText(p6.nickname)
            // p2 plays only in the first match, which still awaits me, so its detail offers
            // "Подтвердить".
            compose.onNodeWithText(p2.nickname, substring = true).performClick()
            compose.waitForText("Подтвердить")
        }
    }

    @Test
    fun mineListsTheLatestConfirmedMatches() {
        val (me, p2, p3, p4) = List(4) { Db.member() }
        // 31 confirmed matches whose ids run against their confirmation times.
        Db.sql(
            """with r as (select id, row_number() over (order by id) n from (select gen_random_uuid() id from generate_series(1, 31)) g),
                    m as (insert into matches (id, club_id, format, status, confirmed_at, winning_side)
                          select id, (select club_id from players where id = :'me'), 'one_set', 'confirmed', now() - n * interval '1 minute', 'A' from r
                          returning id)
               insert into match_teams select m.id, t.side, t.p1::uuid, t.p2::uuid from m,
                 (values ('A', :'me', :'p2'), ('B', :'p3', :'p4')) t(side, p1, p2);""",
            "me" to me.id, "p2" to p2.id, "p3" to p3.id, "p4" to p4.id,
        )
        // confirmed_at falls as the id rank rises, so ordering by confirmed_at desc reverses id
        // order. The limit drops the oldest of the 31, so the app's list must be both sorted by
        // time and capped at 30 to match.
        val latest = Db.sql(
            "select m.id from matches m join match_teams t on t.match_id = m.id and t.player1_id = :'me' order by m.confirmed_at desc limit 30",
            "me" to me.id,
        ).lines()
        launchApp(me.account).use {
            val app = ApplicationProvider.getApplicationContext<App>()
            // Called inside launchApp so the app client holds my session; the ids must match in
            // the same order.
            assertEquals(latest, runBlocking { app.matches.confirmedForMe(me.id) }.map { it.id })
        }
    }
}
