package app.ralberel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A player this member has shared the court with. */
@Serializable
data class OpponentRow(
    @SerialName("opponent_id") val playerId: String,
    @SerialName("opponent_nickname") val nickname: String,
    @SerialName("opponent_avatar_url") val avatarUrl: String? = null,
    @SerialName("matches_played") val matchesPlayed: Int,
)
