/*
 * Decodes one player search hit; only user_id is renamed, and it may be null.
 */
package app.ralberel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlayerSearchResult(
    val id: String,
    val nickname: String,
    @SerialName("user_id") val userId: String?,
)
