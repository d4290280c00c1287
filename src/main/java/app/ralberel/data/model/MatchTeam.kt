/*
 * Holds one side's label and up to two optional player references.
 */
package app.ralberel.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MatchTeam(
    val side: String,
    val player1: PlayerRef? = null,
    val player2: PlayerRef? = null,
)
