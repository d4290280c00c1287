/*
 * Keeps the leaderboard screen state in one StateFlow and refills it from the auth, leaderboard
 * and clubs repositories. Each new signed-in player id triggers reload, which fetches rows and
 * club by the player's clubId and writes both together. On failure, only errorMessage is set and
 * loading is cleared.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.ClubsRepository
import app.ralberel.data.LeaderboardRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LeaderboardViewModel(
    private val auth: AuthRepository,
    private val leaderboard: LeaderboardRepository,
    private val clubs: ClubsRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(LeaderboardUiState())
    val uiState: StateFlow<LeaderboardUiState> = _ui.asStateFlow()

    init {
        // Reload whenever a different player becomes signed in.
        viewModelScope.launch {
            auth.state
                .filterIsInstance<AuthState.Ready>()
                .map { it.player.id }
                .distinctUntilChanged()
                .collect { reload() }
        }
    }

    fun reload(silent: Boolean = false) {
        viewModelScope.launch {
            // A silent reload leaves loading as it is, so the flag isn't raised over existing
            // rows.
            if (!silent) _ui.update { it.copy(loading = true, errorMessage = null) }
            else _ui.update { it.copy(errorMessage = null) }
            // Reads the auth state when the coroutine runs, not the id that triggered the call.
            val state = auth.state.value as? AuthState.Ready
            val player = state?.player ?: run {
                _ui.update { it.copy(loading = false) }
                return@launch
            }
            try {
                val rows = leaderboard.forClub(player.clubId)
                // If this throws after forClub succeeded, neither rows nor club is written.
                val club = clubs.clubById(player.clubId)
                _ui.update {
                    it.copy(loading = false, rows = rows, club = club)
                }
            } catch (error: Exception) {
                _ui.update { it.copy(loading = false, errorMessage = error.message) }
            }
        }
    }
}
