package app.ralberel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A player's confirmed-match totals, from the player_stats RPC. */
@Serializable
data class PlayerStats(
    @SerialName("matches_played") val matchesPlayed: Int,
    val wins: Int,
    val losses: Int,
)
