/*
 * Holds one Americano session record for JSON decoding and encoding with kotlinx.serialization,
 * keeping both timestamps as unparsed strings.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties through SerialName, and fields with defaults may be
 * missing from input, decoding as null or false.
 */
@Serializable
data class AmericanoSession(
    val id: String,
    val name: String? = null,
    val status: AmericanoStatus,
    @SerialName("player_count") val playerCount: Int,
    @SerialName("points_per_round") val pointsPerRound: Int,
    @SerialName("created_at") val createdAt: String,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("skill_balanced") val skillBalanced: Boolean = false,
    @SerialName("created_by_player_id") val createdByPlayerId: String? = null,
)
