package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.MatchesRepository
import app.ralberel.data.model.MatchRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Match detail: loads one match + the signed-in player id, and exposes confirm / reject / delete.
 * Confirm and reject re-fetch the row afterwards. `delete` succeeding flips
 * [MatchDetailUiState.deleted] so the Screen can leave.
 */
class MatchDetailViewModel(
    private val auth: AuthRepository,
    private val matches: MatchesRepository,
    private val matchId: String,
) : ViewModel() {

    private val _ui = MutableStateFlow(MatchDetailUiState())
    val uiState: StateFlow<MatchDetailUiState> = _ui.asStateFlow()

    /**
     * Loading starts on construction, so the Screen never has to call reload for the first fetch.
     */
    init { reload() }

    /** (Re)load the match + the current player id. */
    fun reload() {
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, errorMessage = null) }
            // The player id is read once, before the fetch, so a later sign-in or sign-out only
            // shows up on the next reload.
            val playerId = (auth.state.value as? AuthState.Ready)?.player?.id
            try {
                val row = matches.matchById(matchId)
                _ui.update { it.copy(loading = false, match = row, currentPlayerId = playerId) }
            } catch (e: Exception) {
                // A failed load keeps the previous match and player id, so the Screen can still
                // show stale data next to the error.
                _ui.update { it.copy(loading = false, errorMessage = e.message) }
            }
        }
    }

    /** Confirm a proposed result, then re-fetch the row. */
    suspend fun confirm() = act {
        matches.confirmMatch(matchId)
        matches.matchById(matchId)
    }

    /** Reject a proposed result, then re-fetch the row. */
    suspend fun reject() = act {
        matches.rejectMatch(matchId)
        matches.matchById(matchId)
    }

    /** Delete the match; on success set [MatchDetailUiState.deleted] so the Screen can leave. */
    suspend fun delete() {
        // Unlike reload, delete and act never set loading, only busy, so the Screen keeps showing
        // the current row while the call runs.
        _ui.update { it.copy(errorMessage = null, actionBusy = true) }
        try {
            matches.deleteMatch(matchId)
            // The match row is left as it was; deleted alone signals that the row no longer
            // exists.
            _ui.update { it.copy(actionBusy = false, deleted = true) }
        } catch (e: Exception) {
            _ui.update { it.copy(actionBusy = false, errorMessage = e.message) }
        }
    }

    /** Run a confirm/reject op that returns the refreshed row, applying busy/match/error state. */
    private suspend inline fun act(crossinline op: suspend () -> MatchRow?) {
        // If the confirm or reject call succeeds but the re-fetch throws, the stored row stays
        // stale and the error is shown.
        _ui.update { it.copy(errorMessage = null, actionBusy = true) }
        try {
            val row = op()
            _ui.update { it.copy(actionBusy = false, match = row) }
        } catch (e: Exception) {
            _ui.update { it.copy(actionBusy = false, errorMessage = e.message) }
        }
    }
}
