package app.ralberel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One player's per-club leaderboard row. */
@Serializable
data class LeaderboardRow(
    @SerialName("player_id") val playerId: String,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("club_id") val clubId: String,
    val rating: Int,
    @SerialName("rated_match_count") val ratedMatchCount: Int,
    val wins: Int,
    val losses: Int,
)
