/*
 * Serializable row matching the match_confirmations embed; decidedAt stays null when decided_at is
 * absent.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MatchConfirmation(
    @SerialName("player_id") val playerId: String,
    val decision: ConfirmationDecision,
    @SerialName("decided_at") val decidedAt: String? = null,
)
