/*
 * Immutable screen state for the session list, which starts as loading with no sessions.
 */
package app.ralberel.ui.viewmodel

import app.ralberel.data.model.AmericanoSession

data class AmericanoListUiState(
    val loading: Boolean = true,
    val sessions: List<AmericanoSession> = emptyList(),
    val errorMessage: String? = null,
)
