/*
 * Maps one serialized partner record, with its partner_-prefixed keys, onto shorter Kotlin
 * property names.
 */
package app.ralberel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing avatar URL decodes to null.
 */
@Serializable
data class PartnerRow(
    @SerialName("partner_id") val playerId: String,
    @SerialName("partner_nickname") val nickname: String,
    @SerialName("partner_avatar_url") val avatarUrl: String? = null,
    @SerialName("matches_played") val matchesPlayed: Int,
)
