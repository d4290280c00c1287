/*
 * Describes one court's match in a numbered round of a session: four seat numbers split into two
 * teams, plus optional scores, with snake_case JSON keys.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Scores default to null, so decoding a record that lacks score_a or score_b yields an unscored
 * round.
 */
@Serializable
data class AmericanoRound(
    val id: String,
    @SerialName("session_id") val sessionId: String,
    @SerialName("round_number") val roundNumber: Int,
    @SerialName("court_number") val courtNumber: Int,
    @SerialName("team_a_seat_1") val teamASeat1: Int,
    @SerialName("team_a_seat_2") val teamASeat2: Int,
    @SerialName("team_b_seat_1") val teamBSeat1: Int,
    @SerialName("team_b_seat_2") val teamBSeat2: Int,
    @SerialName("score_a") val scoreA: Int? = null,
    @SerialName("score_b") val scoreB: Int? = null,
)
