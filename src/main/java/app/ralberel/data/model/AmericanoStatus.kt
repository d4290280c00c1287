/*
 * Status values serialized as lowercase snake_case strings instead of their Kotlin constant names.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AmericanoStatus {
    @SerialName("in_progress") IN_PROGRESS,
    @SerialName("completed") COMPLETED,
    @SerialName("abandoned") ABANDONED,
}
