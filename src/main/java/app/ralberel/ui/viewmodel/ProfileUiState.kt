/*
 * Holds one snapshot of the profile screen: the player, stats, club, lists and Telegram link.
 * loading defaults to true, while the three busy flags for inviting, avatar and editing default to
 * false and are kept separately. The invite, partner and opponent lists default to empty lists,
 * not null.
 */
package app.ralberel.ui.viewmodel

import app.ralberel.data.InviteRow
import app.ralberel.data.OpponentRow
import app.ralberel.data.PartnerRow
import app.ralberel.data.PlayerStats
import app.ralberel.data.model.Club
import app.ralberel.data.model.Player

data class ProfileUiState(
    val loading: Boolean = true,
    val player: Player? = null,
    val stats: PlayerStats? = null,
    val club: Club? = null,
    val invites: List<InviteRow> = emptyList(),
    val partners: List<PartnerRow> = emptyList(),
    val opponents: List<OpponentRow> = emptyList(),
    val errorMessage: String? = null,
    val invitingBusy: Boolean = false,
    // Идёт операция с аватаром.
    val avatarBusy: Boolean = false,
    // Идёт сохранение профиля.
    val editingBusy: Boolean = false,
    // Привязан ли Telegram.
    val telegramLinked: Boolean = false,
    // Имя пользователя в Telegram.
    val telegramUsername: String? = null,
)
