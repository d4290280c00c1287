/*
 * Records one set's games per side as serializable data; tiebreak points default to null when
 * missing.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchSet(
    @SerialName("set_number") val setNumber: Int,
    @SerialName("games_a") val gamesA: Int,
    @SerialName("games_b") val gamesB: Int,
    @SerialName("tiebreak_a") val tiebreakA: Int? = null,
    @SerialName("tiebreak_b") val tiebreakB: Int? = null,
)
