package app.ralberel.ui.viewmodel

/**
 * MatchValidation (sealed) — the verdict of checking a proposed score.
 */
sealed interface MatchValidation {
    data object EachTeamNeedsRegistered : MatchValidation
    data object FillSlots : MatchValidation
    /** A problem with the set at [setIndex]; [key] identifies the issue. */
    data class SetIssue(val setIndex: Int, val key: String) : MatchValidation
    /**
     * Sets are tied, so a deciding set is still needed.
     */
    data object TiedNeedDecider : MatchValidation
    data object NoWinner : MatchValidation
    data object SlotsLost : MatchValidation
    /**
     * Ok is the only verdict that carries no problem.
     */
    data object Ok : MatchValidation
}
