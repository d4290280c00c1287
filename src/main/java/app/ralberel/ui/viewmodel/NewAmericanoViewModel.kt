/*
 * Creates an Americano session through the repository and publishes progress, the new session id
 * or a user-facing error in one state flow. create sets submitting and clears the old error before
 * the call, then stores the returned id or turns the exception message into readable text. me
 * yields a player only while the auth state is Ready.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.ralberel.data.AmericanoRepository
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.model.Player
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class NewAmericanoViewModel(
    private val auth: AuthRepository,
    private val repo: AmericanoRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(NewAmericanoUiState())
    val uiState: StateFlow<NewAmericanoUiState> = _ui.asStateFlow()

    val me: Player?
        get() = (auth.state.value as? AuthState.Ready)?.player

    suspend fun create(
        playerIds: List<String>,
        pointsPerRound: Int,
        name: String,
        skillBalanced: Boolean,
    ): Boolean {
        _ui.update { it.copy(submitting = true, errorMessage = null) }
        return try {
            val id = repo.createSession(playerIds, pointsPerRound, name, skillBalanced)
            _ui.update { it.copy(submitting = false, createdSessionId = id) }
            // A null id from the repository still clears submitting but returns false, with no
            // error message set.
            id != null
        } catch (e: Exception) {
            val raw = e.message.orEmpty()
            // Known backend phrases are checked in order; a message-less exception gets a generic
            // text and any other message is shown unchanged.
            val friendly = when {
                raw.contains("must be 4 or 8") -> "Игроков должно быть ровно 4 или 8"
                raw.contains("not contain duplicates") -> "Игроки в списке повторяются"
                raw.contains("must be one of the session players") ->
                    "Вы должны быть участником сессии"
                raw.isEmpty() -> "Ошибка"
                else -> raw
            }
            _ui.update { it.copy(submitting = false, errorMessage = friendly) }
            false
        }
    }
}
