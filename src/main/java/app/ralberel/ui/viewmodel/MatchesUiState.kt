package app.ralberel.ui.viewmodel

import app.ralberel.data.model.MatchRow

/**
 * State shape for [MatchesViewModel]. The VM exposes one of these and the
 * Composable just renders it.
 *
 * Holds the matches split into the three lists the UI shows
 * (pending-confirmation-by-me, awaiting-others, confirmed).
 */
data class MatchesUiState(
    val loading: Boolean = true,
    val filter: MatchesFilter = MatchesFilter.MINE,
    /** Confirmations the current user hasn't yet acted on. */
    val pendingForMe: List<MatchRow> = emptyList(),
    /** Confirmations the current user has acted on but others haven't. */
    val awaitingOthers: List<MatchRow> = emptyList(),
    /** Fully confirmed matches. */
    val confirmed: List<MatchRow> = emptyList(),
    val errorMessage: String? = null,
)
