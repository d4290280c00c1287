/*
 * Holds one player's profile as a serializable record, mapping snake_case JSON keys such as
 * user_id and club_id onto camelCase properties.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id, nickname and clubId have no default, so decoding needs them present, while absent fields
 * with defaults fall back to them, such as rating 1000 and language RU.
 */
@Serializable
data class Player(
    val id: String,
    @SerialName("user_id") val userId: String?,
    val nickname: String,
    val hand: Hand? = null,
    @SerialName("preferred_side") val preferredSide: Side? = null,
    val language: Language = Language.RU,
    val rating: Int = 1000,
    @SerialName("rated_match_count") val ratedMatchCount: Int = 0,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("club_id") val clubId: String,
    @SerialName("is_admin") val isAdmin: Boolean = false
)
