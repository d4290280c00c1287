/*
 * Snapshot of the leaderboard screen, starting as loading with no club, rows or error.
 */
package app.ralberel.ui.viewmodel

import app.ralberel.data.LeaderboardRow
import app.ralberel.data.model.Club

data class LeaderboardUiState(
    val loading: Boolean = true,
    val club: Club? = null,
    val rows: List<LeaderboardRow> = emptyList(),
    val errorMessage: String? = null,
)
