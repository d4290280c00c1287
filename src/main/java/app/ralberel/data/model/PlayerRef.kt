package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A player as embedded in a match team; a player without an account (user_id) is a guest. */
@Serializable
data class PlayerRef(
    val id: String? = null,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("user_id") val userId: String? = null,
) {
    val isGuest: Boolean get() = userId == null
}
