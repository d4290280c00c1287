/*
 * Snapshot of the match detail screen, with derived flags for whether the match awaits
 * confirmation and what the viewing player may do.
 */
package app.ralberel.ui.viewmodel

import app.ralberel.data.model.ConfirmationDecision
import app.ralberel.data.model.MatchRow
import app.ralberel.data.model.MatchStatus

data class MatchDetailUiState(
    val loading: Boolean = true,
    val match: MatchRow? = null,
    val currentPlayerId: String? = null,
    val errorMessage: String? = null,
    val actionBusy: Boolean = false,
    val deleted: Boolean = false
) {
    /**
     * False while match is still null.
     */
    val isPending: Boolean get() = match?.status == MatchStatus.PENDING_CONFIRMATION

    /** Whether the current player still has a PENDING confirmation on this pending match. */
    val amIPendingConfirmer: Boolean
        get() = isPending && currentPlayerId != null &&
            match?.confirmations?.any { it.playerId == currentPlayerId && it.decision == ConfirmationDecision.PENDING } == true

    /**
     * A null creator id never matches, so this is false even when currentPlayerId is also null.
     */
    val amICreator: Boolean
        get() = match?.createdByPlayerId != null && match.createdByPlayerId == currentPlayerId
}
