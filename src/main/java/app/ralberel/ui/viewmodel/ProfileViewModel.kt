/*
 * Holds the profile screen's state in a single StateFlow and fills it from the auth, profile and
 * clubs repositories. A collector started at construction calls reload() whenever the signed-in
 * player's id changes. reload() fetches stats, invites, club, partners, opponents and the Telegram
 * account one after another, then writes them in one update. The suspending actions for invites,
 * avatar and edits each raise their own busy flag and clear the error first. On failure they put
 * the exception message into errorMessage.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.ClubsRepository
import app.ralberel.data.ProfileRepository
import app.ralberel.data.model.Hand
import app.ralberel.data.model.Language
import app.ralberel.data.model.Side

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class ProfileViewModel(
    private val auth: AuthRepository,
    private val profile: ProfileRepository,
    private val clubs: ClubsRepository,
) : ViewModel() {
    /**
     * Every write goes through update, which applies its change atomically, so coroutines touching
     * different fields do not overwrite each other.
     */
    private val _ui = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _ui.asStateFlow()

    init {
        // Reload whenever the signed-in player's id changes.
        viewModelScope.launch {
            // Only Ready states pass the filter. Signing out and back in as the same id therefore
            // emits no new id and triggers no reload.
            auth.state
                .filterIsInstance<AuthState.Ready>()
                .map { it.player.id }
                .distinctUntilChanged()
                .collect { reload() }
        }
    }

    fun reload() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, errorMessage = null) }
            // Reads the current auth value rather than the collected id. When the state is not
            // Ready, only loading is cleared and the previously shown data stays.
            val player = (auth.state.value as? AuthState.Ready)?.player
                ?: run {
                    _ui.update { it.copy(loading = false) }
                    return@launch
                }
            // The calls run in sequence, so the first one that throws skips the rest. In that case
            // only loading and errorMessage change, and the old fields remain.
            try {
                val stats = profile.stats(player.id)
                val invites = profile.myInvites()
                val club = clubs.clubById(player.clubId)
                val partners = profile.topPartners(player.id)
                val opponents = profile.topOpponents(player.id)
                val tg = profile.telegramAccount()
                // telegramLinked is true exactly when an account object came back.
                _ui.update {
                    it.copy(
                        loading = false,
                        player = player,
                        stats = stats,
                        club = club,
                        invites = invites,
                        partners = partners,
                        opponents = opponents,
                        telegramLinked = tg != null,
                        telegramUsername = tg?.username,
                    )
                }
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, errorMessage = e.message) }
            }
        }
    }

    suspend fun createInvite() {
        _ui.update { it.copy(invitingBusy = true, errorMessage = null) }
        try {
            profile.createInvite()
            // The list is fetched again rather than patched locally. If that fetch throws, the
            // invite already exists on the server but an error is still shown.
            _ui.update { it.copy(invites = profile.myInvites(), invitingBusy = false) }
        } catch (e: Exception) {
            _ui.update { it.copy(invitingBusy = false, errorMessage = e.message) }
        }
    }

    suspend fun signOut() {
        auth.signOut()
    }

    /**
     * Passes a fixed argument and returns the repository's answer, null included, to the caller.
     */
    suspend fun telegramLinkUrl(): String? =
        profile.telegramLinkUrl("demo_linking_assistant")

    /** Re-fetches the linked-Telegram status. */
    fun refreshTelegramLink() {
        // telegramAccount() turns a failed query into null, so a failure shows as not linked.
        viewModelScope.launch {
            val tg = profile.telegramAccount()
            _ui.update { it.copy(telegramLinked = tg != null, telegramUsername = tg?.username) }
        }
    }

    suspend fun uploadAvatar(bytes: ByteArray, fileExt: String, contentType: String): Boolean {
        _ui.update { it.copy(errorMessage = null, avatarBusy = true) }
        return try {
            val url = auth.uploadAvatar(bytes, fileExt, contentType)
            // Only avatarUrl on the cached player is replaced. If no player is loaded yet, player
            // stays null.
            _ui.update { it.copy(player = it.player?.copy(avatarUrl = url), avatarBusy = false) }
            true
        } catch (e: Exception) {
            _ui.update { it.copy(avatarBusy = false, errorMessage = e.message) }
            false
        }
    }

    suspend fun resetAvatar(): Boolean {
        _ui.update { it.copy(errorMessage = null, avatarBusy = true) }
        return try {
            auth.resetAvatar()
            // Clearing avatarUrl to null mirrors the reset locally without waiting for a reload.
            _ui.update { it.copy(player = it.player?.copy(avatarUrl = null), avatarBusy = false) }
            true
        } catch (e: Exception) {
            _ui.update { it.copy(avatarBusy = false, errorMessage = e.message) }
            false
        }
    }

    /** Saves nickname/hand/side/language edits. Returns true on success. Known
     *  server errors are mapped to user-facing messages. */
    suspend fun saveEdits(
        nickname: String,
        hand: Hand,
        side: Side,
        language: Language,
    ): Boolean {
        _ui.update { it.copy(editingBusy = true, errorMessage = null) }
        return try {
            auth.updateProfile(nickname, hand, side, language)
            // reload() only launches a new coroutine and returns at once, so editingBusy clears
            // before the fresh player row arrives; the reload sets loading and error on its own.
            reload() // pick up updated player row
            _ui.update { it.copy(editingBusy = false) }
            true
        } catch (e: Exception) {
            // A null message becomes empty, so it matches no case and falls through to else, which
            // sets errorMessage back to null. For example, "duplicate key value violates unique
            // constraint" matches the second case and shows the fixed nickname-taken text.
            val msg = e.message.orEmpty()
            val friendly = when {
                msg.contains("nickname_locked", ignoreCase = true) ->
                    "Имя нельзя изменить после первого матча"
                msg.contains("duplicate", ignoreCase = true) ||
                    msg.contains("unique", ignoreCase = true) ->
                    "Этот никнейм уже занят"
                else -> e.message
            }
            _ui.update { it.copy(editingBusy = false, errorMessage = friendly) }
            false
        }
    }
}
