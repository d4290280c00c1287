/*
 * Holds one match record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties and nesting its teams, sets and confirmations.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, format, status and created_at must be present; any other missing key decodes to its
 * default of null, false or an empty list.
 */
@Serializable
data class MatchRow(
    val id: String,
    val format: MatchFormat,
    val status: MatchStatus,
    @SerialName("created_at") val createdAt: String,
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("winning_side") val winningSide: String? = null,
    @SerialName("created_by_player_id") val createdByPlayerId: String? = null,
    @SerialName("golden_point") val goldenPoint: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    val teams: List<MatchTeam> = emptyList(),
    val sets: List<MatchSet> = emptyList(),
    val confirmations: List<MatchConfirmation> = emptyList()
)
