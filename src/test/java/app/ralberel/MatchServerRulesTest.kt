/*
 * Calls the match functions straight through Db, with no UI. Each check reads status and winning
 * side, or rating and rated-match count, back as one "a|b" string.
 */
package app.ralberel

import org.junit.Assert.assertEquals
import org.junit.Test

/** submit_match's winner, and the confirmation and rating rules of confirm_match / reject_match. */
class MatchServerRulesTest {
    private fun status(match: String) = Db.sql("select status || '|' || coalesce(winning_side, '') from matches where id = :'m'", "m" to match)
    private fun rating(m: Member) = Db.sql("select rating || '|' || rated_match_count from players where id = :'p'", "p" to m.id)

    @Test
    fun tiebreakDecidesALevelSet() {
        val (a1, a2, b1, b2) = List(4) { Db.member() }
        // One set each, then 6-6 with a 5-7 tiebreak, so team B wins.
        val sets = """[{"games_a":6,"games_b":4},{"games_a":3,"games_b":6},{"games_a":6,"games_b":6,"tiebreak_a":5,"tiebreak_b":7}]"""
        assertEquals("pending_confirmation|B", status(Db.match(a1, a1.id, a2.id, b1.id, b2.id, sets)))
    }

    @Test
    fun allConfirmationsConfirmAndRateTheMatch() {
        val a1 = Db.member(rating = 1100)
        val a2 = Db.member(rating = 1100)
        val b1 = Db.member(rating = 900)
        val b2 = Db.member(rating = 900)
        val guest = Db.player(null)
        val match = Db.match(a1, a1.id, a2.id, b1.id, guest)
        Db.confirm(b1, match)
        // b1's confirmation alone leaves the match pending. a2's confirmation then confirms it,
        // with no step for the guest.
        assertEquals("pending_confirmation|A", status(match))
        Db.confirm(a2, match)
        assertEquals("confirmed|A", status(match))
        // Averages 1100 and 950 (the guest has 1000): the favourites expect 1 / (1 + 10^(-150/400)) = 0.70,
        // so they gain round(32 * 0.30) = 9.
        assertEquals("1109|1", rating(a1))
        assertEquals("891|1", rating(b1))
        // b2 is not in the match, since the guest took that place, so b2 keeps 900 and no rated
        // match.
        assertEquals("900|0", rating(b2))
    }

    @Test
    fun aRejectionDisputesTheMatch() {
        val (a1, a2, b1, b2) = List(4) { Db.member() }
        val match = Db.match(a1, a1.id, a2.id, b1.id, b2.id)
        Db.asUser(b2.account, "select reject_match(:'m');", "m" to match)
        assertEquals("disputed|A", status(match))
        // The disputed match is not rated: a1 stays at 1000 with zero rated matches, while the
        // winning side still reads A.
        assertEquals("1000|0", rating(a1))
    }
}
