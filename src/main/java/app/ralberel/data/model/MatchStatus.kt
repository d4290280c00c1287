/*
 * Lists match states; serialization writes and reads each one under its lowercase snake-case name,
 * not the constant name.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MatchStatus {
    @SerialName("pending_confirmation") PENDING_CONFIRMATION,
    @SerialName("confirmed") CONFIRMED,
    @SerialName("disputed") DISPUTED,
    @SerialName("expired") EXPIRED,
}
