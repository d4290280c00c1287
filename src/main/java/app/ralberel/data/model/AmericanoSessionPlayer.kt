/*
 * Serializable row tying one player to a seat in one session, read from snake_case keys.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AmericanoSessionPlayer(
    @SerialName("session_id") val sessionId: String,
    @SerialName("player_id") val playerId: String,
    val seat: Int,
)
