/*
 * Serializable standing row for one player in one session, with seat, nickname, total_points and
 * rounds_played; a missing avatar_url key decodes to its null default.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AmericanoStanding(
    @SerialName("session_id") val sessionId: String,
    @SerialName("player_id") val playerId: String,
    val seat: Int,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("total_points") val totalPoints: Int,
    @SerialName("rounds_played") val roundsPlayed: Int,
)
