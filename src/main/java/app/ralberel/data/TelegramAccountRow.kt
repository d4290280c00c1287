package app.ralberel.data

import kotlinx.serialization.Serializable

/** The signed-in account's linked Telegram account. */
@Serializable
data class TelegramAccountRow(val username: String? = null)
