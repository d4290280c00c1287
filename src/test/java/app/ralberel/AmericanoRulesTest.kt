package app.ralberel

import app.ralberel.data.americano.americanoSchedule
import app.ralberel.data.americano.findBestSeating
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The schedule both the app and create_americano_session play, seating, and standings. */
class AmericanoRulesTest {
    @Test
    fun everySeatPartnersEveryOtherOnceAndServerPlaysTheSameSchedule() {
        for (n in listOf(4, 8)) {
            val rounds = americanoSchedule(n)
            assertEquals(n - 1, rounds.size)
            rounds.forEach { round -> assertEquals((0 until n).toSet(), round.flatMap { (a, b) -> listOf(a.first, a.second, b.first, b.second) }.toSet()) }
            val partners = rounds.flatten().flatMap { (a, b) -> listOf(setOf(a.first, a.second), setOf(b.first, b.second)) }
            assertEquals(n * (n - 1) / 2, partners.toSet().size)
            assertEquals(partners.size, partners.toSet().size)

            val players = List(n) { Db.member() }
            val session = Db.americano(players[0], players, Db.unique("s"))
            val server = Db.sql("""select string_agg(format('%s,%s,%s,%s,%s', round_number, team_a_seat_1, team_a_seat_2, team_b_seat_1, team_b_seat_2), ';'
                                   order by round_number, court_number) from americano_rounds where session_id = :'s'""", "s" to session)
            val app = rounds.mapIndexed { r, round -> round.joinToString(";") { (a, b) -> "${r + 1},${a.first + 1},${a.second + 1},${b.first + 1},${b.second + 1}" } }
            assertEquals(app.joinToString(";"), server)
        }
    }

    @Test
    fun bestSeatingEvensTheTeams() {
        val skills = intArrayOf(9, 9, 8, 8, 1, 1, 0, 0)
        val matches = americanoSchedule(8).flatten()
        fun cost(seat: List<Int>) = matches.sumOf { (a, b) ->
            abs(skills[seat[a.first]] + skills[seat[a.second]] - skills[seat[b.first]] - skills[seat[b.second]])
        }
        val best = findBestSeating(skills)
        assertEquals((0..7).toList(), best.permutation.sorted())
        assertEquals(cost(best.permutation), best.imbalance)
        assertTrue(best.imbalance < cost((0..7).toList()))
        // No swap of two seats does better.
        for (i in 0..7) for (j in i + 1..7) {
            val swapped = best.permutation.toMutableList().also { it[i] = best.permutation[j]; it[j] = best.permutation[i] }
            assertTrue(cost(swapped) >= best.imbalance)
        }
    }

    @Test
    fun standingsAddEachPairsPointsAndTheLastScoreCompletes() {
        val players = List(4) { Db.member() }
        val session = Db.americano(players[0], players, Db.unique("s"), points = 20)
        val rounds = Db.sql("select string_agg(id::text, ',' order by round_number) from americano_rounds where session_id = :'s'", "s" to session).split(",")
        rounds.forEachIndexed { i, round ->
            Db.asUser(players[i].account, "select submit_round_score(:'r', :'a'::int, :'b'::int);", "r" to round, "a" to "${12 + i}", "b" to "${8 - i}")
        }
        // Rounds (1,4|2,3) (2,4|3,1) (3,4|1,2) score 12:8, 13:7, 14:6: seat 4 is on team A each time.
        assertEquals("1:25:3|2:27:3|3:29:3|4:39:3", Db.sql(
            "select string_agg(seat || ':' || total_points || ':' || rounds_played, '|' order by seat) from americano_session_standings where session_id = :'s'",
            "s" to session))
        assertEquals("completed", Db.sql("select status from americano_sessions where id = :'s'", "s" to session))
    }
}
