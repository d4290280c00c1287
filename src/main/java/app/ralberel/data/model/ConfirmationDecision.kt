/*
 * Serializable confirmation decision whose three values travel as the lowercase strings pending,
 * confirmed and rejected.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConfirmationDecision {
    @SerialName("pending") PENDING,
    @SerialName("confirmed") CONFIRMED,
    @SerialName("rejected") REJECTED,
}
