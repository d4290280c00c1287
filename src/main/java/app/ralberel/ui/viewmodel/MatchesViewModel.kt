/*
 * Holds the matches screen state in one StateFlow and refills it from the repository for the
 * current ready player. The init collector reloads once per distinct ready player id, and
 * setFilter stores the filter and then reloads silently. Each reload fetches two pending lists,
 * then one confirmed list picked by the filter, and drops its result if the filter changed in the
 * meantime.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.MatchesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MatchesViewModel(
    private val auth: AuthRepository,
    private val matches: MatchesRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(MatchesUiState())
    val uiState: StateFlow<MatchesUiState> = _ui.asStateFlow()

    init {
        // Reload whenever a different player becomes ready.
        viewModelScope.launch {
            auth.state
                .filterIsInstance<AuthState.Ready>()
                .map { it.player.id }
                .distinctUntilChanged()
                .collect { reload() }
        }
    }

    fun setFilter(filter: MatchesFilter) {
        _ui.update { it.copy(filter = filter) }
        // Only the confirmed bucket depends on the filter.
        reload(silent = true)
    }

    fun reload(silent: Boolean = false) {
        viewModelScope.launch {
            // A silent reload keeps the current loading flag and lists on screen and only clears
            // the previous error.
            if (!silent) _ui.update { it.copy(loading = true, errorMessage = null) } else _ui.update { it.copy(errorMessage = null) }

            val playerId = (auth.state.value as? AuthState.Ready)?.player?.id
            // With no ready player nothing is fetched, and loading is cleared so it cannot stay
            // set.
            if (playerId == null) {
                _ui.update { it.copy(loading = false) }
                return@launch
            }

            try {
                val pendingForMe = matches.pendingForMe(playerId)
                val awaitingOthers = matches.awaitingOthers(playerId)
                // The filter is read after the two pending fetches complete, so a filter change
                // made meanwhile is already reflected here; a reload that a later filter change
                // overtook leaves the state to that change's reload.
                val filter = _ui.value.filter
                val confirmed = when (filter) {
                    MatchesFilter.MINE -> matches.confirmedForMe(playerId)
                    MatchesFilter.ALL -> matches.allConfirmed()
                }
                _ui.update {
                    // Example: this reload reads MINE, then the user switches to ALL before
                    // confirmedForMe returns. This update sees ALL differs from MINE and leaves
                    // the state alone, loading included.
                    if (it.filter != filter) it else it.copy(
                        loading = false,
                        pendingForMe = pendingForMe,
                        awaitingOthers = awaitingOthers,
                        confirmed = confirmed,
                    )
                }
            } catch (e: Exception) {
                // The lists from the last successful reload stay. A null exception message leaves
                // errorMessage null.
                _ui.update { it.copy(loading = false, errorMessage = e.message) }
            }
        }
    }
}
