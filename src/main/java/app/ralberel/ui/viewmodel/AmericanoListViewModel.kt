/*
 * Holds the list screen's state for the current player's Americano sessions. A collector started
 * in init watches the auth state and calls reload whenever a Ready state carries a new player id.
 * reload sets loading, fetches from the repository, sorts the result, and publishes either the
 * list or the exception message into one MutableStateFlow that is exposed read-only.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ralberel.data.AmericanoRepository
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.model.AmericanoSession
import app.ralberel.data.model.AmericanoStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AmericanoListViewModel(
    private val auth: AuthRepository,
    private val repo: AmericanoRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(AmericanoListUiState())
    val uiState: StateFlow<AmericanoListUiState> = _ui.asStateFlow()

    init {
        // Recharge à chaque (re)connexion.
        viewModelScope.launch {
            // Repeated Ready emissions for the same player id are dropped, so only a first login
            // or a change of player triggers a reload.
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
            try {
                val sessions = repo.listForMe().sortedWith(
                    // En cours d'abord, puis les plus récentes.
                    compareByDescending<AmericanoSession> { it.status == AmericanoStatus.IN_PROGRESS }
                        .thenByDescending { it.createdAt },
                )
                _ui.update { it.copy(loading = false, sessions = sessions) }
            } catch (e: Exception) {
                // On failure the previously loaded sessions are kept, and the message may be null
                // if the exception carries none.
                _ui.update { it.copy(loading = false, errorMessage = e.message) }
            }
        }
    }
}
