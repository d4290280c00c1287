/*
 * Loads one Americano session, its rounds and its standings from the repository into a single
 * state flow, and lets the screen submit round scores or abandon the session. reload runs once at
 * construction inside viewModelScope, while submitScore and abandon are suspend functions the
 * caller must launch and that return true on success. Each action first clears errorMessage and,
 * on failure, stores the exception's message.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ralberel.data.AmericanoRepository
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Cronograma, introducción de resultados y clasificación en vivo. */
class AmericanoDetailViewModel(
    private val auth: AuthRepository,
    private val repo: AmericanoRepository,
    private val sessionId: String,
) : ViewModel() {

    private val _ui = MutableStateFlow(AmericanoDetailUiState())
    val uiState: StateFlow<AmericanoDetailUiState> = _ui.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, errorMessage = null) }
            try {
                val s = repo.sessionById(sessionId)
                // When the session is not found, rounds and standings are left empty and the
                // repository is not queried for them.
                val rounds = if (s == null) emptyList() else repo.roundsForSession(sessionId)
                val standings = if (s == null) emptyList() else repo.standings(sessionId)
                // Reads the current auth snapshot once; the id is null unless the state is Ready.
                val playerId = (auth.state.value as? AuthState.Ready)?.player?.id
                _ui.update {
                    it.copy(
                        loading = false,
                        session = s,
                        rounds = rounds,
                        standings = standings,
                        currentPlayerId = playerId,
                    )
                }
            } catch (e: Exception) {
                // Earlier session, rounds and standings stay in place; only loading is cleared.
                _ui.update { it.copy(loading = false, errorMessage = e.message) }
            }
        }
    }

    suspend fun submitScore(roundId: String, scoreA: Int, scoreB: Int): Boolean {
        _ui.update { it.copy(errorMessage = null) }
        return try {
            repo.submitRoundScore(roundId, scoreA, scoreB)
            // Refetches all three after saving so the standings reflect the new score; loading is
            // not toggled here.
            val s = repo.sessionById(sessionId)
            val rounds = repo.roundsForSession(sessionId)
            val standings = repo.standings(sessionId)
            _ui.update { it.copy(session = s, rounds = rounds, standings = standings) }
            true
        } catch (e: Exception) {
            _ui.update { it.copy(errorMessage = e.message) }
            false
        }
    }

    suspend fun abandon(): Boolean {
        _ui.update { it.copy(abandonBusy = true, errorMessage = null) }
        return try {
            // On success nothing is reloaded, so the state still holds the earlier session.
            repo.abandonSession(sessionId)
            _ui.update { it.copy(abandonBusy = false) }
            true
        } catch (e: Exception) {
            _ui.update { it.copy(abandonBusy = false, errorMessage = e.message) }
            false
        }
    }
}
