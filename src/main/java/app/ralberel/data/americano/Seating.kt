package app.ralberel.data.americano

import kotlin.math.abs

/** [permutation]`[seat]` is the index of the player who takes that seat; [imbalance] is its cost. */
data class SeatingResult(val permutation: List<Int>, val imbalance: Int)

/**
 * The americano schedule for [playerCount] (4 or 8) seats, 0-based, as create_americano_session
 * plays it: the circle method, so each seat partners every other once; in each round pairs 2c and
 * 2c+1 meet on court c+1. Each match is (team A seats, team B seats).
 */
internal fun americanoSchedule(playerCount: Int): List<List<Pair<Pair<Int, Int>, Pair<Int, Int>>>> {
    val m = playerCount - 1
    return (0 until m).map { r ->
        val pairs = (0 until playerCount / 2).map { k ->
            if (k == 0) r to m else (r + k) % m to (r - k + m) % m
        }
        pairs.chunked(2).map { (a, b) -> a to b }
    }
}

/**
 * The seat order that gives the most even teams over the whole schedule: the smallest sum, over
 * every match, of the difference between the two teams' skill totals.
 */
fun findBestSeating(skills: IntArray): SeatingResult {
    val matches = americanoSchedule(skills.size).flatten()
    var best = SeatingResult(skills.indices.toList(), Int.MAX_VALUE)
    val seat = IntArray(skills.size) { it }
    fun cost() = matches.sumOf { (a, b) ->
        abs(skills[seat[a.first]] + skills[seat[a.second]] - skills[seat[b.first]] - skills[seat[b.second]])
    }
    fun permute(k: Int) {
        if (k == seat.size) {
            val c = cost()
            if (c < best.imbalance) best = SeatingResult(seat.toList(), c)
            return
        }
        for (i in k until seat.size) {
            seat[k] = seat[i].also { seat[i] = seat[k] }
            permute(k + 1)
            seat[k] = seat[i].also { seat[i] = seat[k] }
        }
    }
    permute(0)
    return best
}
