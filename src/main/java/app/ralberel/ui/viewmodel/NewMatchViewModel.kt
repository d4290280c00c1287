/*
 * Checks a doubles match form locally and submits it through MatchesRepository, publishing
 * progress, the created match id and a categorized backend error in one state flow. validate runs
 * slot, identity and guest checks, then validateSet on each set, then counts set wins. submit
 * parses games with toInt, so a non-numeric field ends in its catch as a RAW error. Error fields
 * stay set until clearErrors or the next submit resets them.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.data.MatchesRepository
import app.ralberel.data.model.Player
import app.ralberel.ui.components.PickedPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class NewMatchViewModel(
    private val auth: AuthRepository,
    private val matches: MatchesRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(NewMatchUiState())
    val uiState: StateFlow<NewMatchUiState> = _ui.asStateFlow()

    val me: Player?
        get() = (auth.state.value as? AuthState.Ready)?.player

    /**
     * Returns null for a finished set or a string key naming the problem; the target is 9 games
     * for a pro set and 6 otherwise.
     */
    fun validateSet(s: SetEntry, format: MatchFormatOption): String? {
        val a = s.gamesA.toIntOrNull()
        val b = s.gamesB.toIntOrNull()
        if (a == null || b == null || a < 0 || b < 0) {
            return "setIncomplete"
        }
        val target = if (format == MatchFormatOption.PRO_SET) 9 else 6
        val maxG = maxOf(a, b)
        val minG = minOf(a, b)
        val diff = maxG - minG
        // A clean win reaches the target by two or more, or is target+1 against target-1; with
        // target 6, 6-4 and 7-5 pass, while 6-5 falls through to setIncomplete.
        if (diff >= 2 && (maxG == target || maxG == target + 1 && minG == target - 1)) return null
        // A set such as 7-6 needs a tiebreak won with at least 7 points and by 2, so 7-5 or 8-6
        // pass and 7-6 does not.
        if (maxG == target + 1 && minG == target) {
            val ta = s.tiebreakA.toIntOrNull()
            val tb = s.tiebreakB.toIntOrNull()
            if (ta == null || tb == null) return "setNeedsTiebreak"
            val mx = maxOf(ta, tb)
            val mn = minOf(ta, tb)
            if (mx >= 7 && mx - mn >= 2) return null
            return "setTiebreakInvalid"
        }
        // A set level at the target, such as 6-6, is also accepted when a valid tiebreak decides
        // it.
        if (maxG == target && minG == target) {
            val ta = s.tiebreakA.toIntOrNull()
            val tb = s.tiebreakB.toIntOrNull()
            if (ta == null || tb == null) return "setNeedsTiebreak"
            val mx = maxOf(ta, tb)
            val mn = minOf(ta, tb)
            if (mx >= 7 && mx - mn >= 2) return null
            return "setTiebreakInvalid"
        }
        return "setIncomplete"
    }

    fun validate(
        partner: PickedPlayer?,
        opponent1: PickedPlayer?,
        opponent2: PickedPlayer?,
        format: MatchFormatOption,
        sets: List<SetEntry>,
    ): MatchValidation {
        if (partner == null || opponent1 == null || opponent2 == null) {
            return MatchValidation.FillSlots
        }
        val me = me ?: return MatchValidation.SlotsLost
        if (me.id.isBlank() ||
            partner.id.isBlank() ||
            opponent1.id.isBlank() ||
            opponent2.id.isBlank()
        ) {
            return MatchValidation.SlotsLost
        }
        // Only the opposing pair is rejected when both are guests.
        if (opponent1.isGuest && opponent2.isGuest) {
            return MatchValidation.EachTeamNeedsRegistered
        }
        sets.forEachIndexed { i, s ->
            val err = validateSet(s, format)
            // The first invalid set stops validation and reports its index with the key from
            // validateSet.
            if (err != null) return MatchValidation.SetIssue(i, err)
        }
        var winsA = 0
        var winsB = 0
        // Every set has passed validateSet here, so toInt does not throw; a level game count is
        // decided by the tiebreak score.
        for (s in sets) {
            val a = s.gamesA.toInt()
            val b = s.gamesB.toInt()
            when {
                a > b -> winsA++
                b > a -> winsB++
                else -> {
                    val ta = s.tiebreakA.toIntOrNull()
                    val tb = s.tiebreakB.toIntOrNull()
                    if (ta != null && tb != null) {
                        if (ta > tb) winsA++ else if (tb > ta) winsB++
                    }
                }
            }
        }
        // In best of 3, fewer than 3 sets with equal wins, such as 1-1 after two sets, asks for a
        // deciding set; any other tie has no winner.
        if (winsA == winsB) {
            return if (format == MatchFormatOption.BEST_OF_3 && sets.size < 3) {
                MatchValidation.TiedNeedDecider
            } else {
                MatchValidation.NoWinner
            }
        }
        return MatchValidation.Ok
    }

    suspend fun submit(
        partner: PickedPlayer,
        opponent1: PickedPlayer,
        opponent2: PickedPlayer,
        format: MatchFormatOption,
        goldenPoint: Boolean,
        sets: List<SetEntry>,
    ): Boolean {
        val me = me ?: return false
        _ui.update { it.copy(submitting = true, backendErrorKey = null, backendErrorRaw = null) }
        return try {
            // Empty or non-numeric tiebreak fields become null in the payload.
            val payloadSets = sets.map { s ->
                mapOf(
                    "games_a" to s.gamesA.toInt(),
                    "games_b" to s.gamesB.toInt(),
                    "tiebreak_a" to s.tiebreakA.toIntOrNull(),
                    "tiebreak_b" to s.tiebreakB.toIntOrNull(),
                )
            }
            val matchId = matches.submitMatch(
                me.id,
                partner.id,
                opponent1.id,
                opponent2.id,
                format.token,
                goldenPoint,
                payloadSets,
            )
            _ui.update { it.copy(submitting = false, createdMatchId = matchId) }
            matchId != null
        } catch (e: Exception) {
            val raw = e.message.orEmpty()
            _ui.update {
                // A rate-limit message maps to LINEUP_RATE_LIMIT only if it also mentions lineup,
                // matched case-insensitively; the other two markers are case-sensitive.
                val key = when {
                    raw.contains("rate limit", ignoreCase = true) &&
                        raw.contains("lineup", ignoreCase = true) ->
                        BackendErrorKey.LINEUP_RATE_LIMIT
                    raw.contains("no_decisive_winner") ->
                        BackendErrorKey.NO_DECISIVE_WINNER
                    raw.contains("cross_club_match") ->
                        BackendErrorKey.CROSS_CLUB
                    else ->
                        BackendErrorKey.RAW
                }
                // An empty message is stored as null, so the raw field holds only real text.
                it.copy(
                    submitting = false,
                    backendErrorKey = key,
                    backendErrorRaw = raw.ifEmpty { null },
                )
            }
            false
        }
    }

    /**
     * Resets only the error fields; submitting and createdMatchId keep their values.
     */
    fun clearErrors() {
        _ui.update {
            it.copy(
                backendErrorKey = null,
                backendErrorRaw = null,
            )
        }
    }
}
