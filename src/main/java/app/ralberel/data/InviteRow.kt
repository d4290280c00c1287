/*
 * Serializable invite row: snake_case timestamp columns map to camelCase fields, and timestamps
 * stay unparsed strings; a missing used_at decodes as null.
 */
package app.ralberel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteRow(
    val id: String,
    val code: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("used_at") val usedAt: String? = null,
)
