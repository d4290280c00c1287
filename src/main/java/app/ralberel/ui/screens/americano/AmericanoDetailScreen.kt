/*
 * Shows one Americano session by collecting the UI state of a view model built for this sessionId.
 * It then renders a loading line, a not-found error, or the session header, standings, rounds and,
 * when allowed, an abandon button. Two pieces of screen-local state open the dialogs: the round
 * being edited opens ScoreDialog, and the confirm flag opens the abandon AlertDialog. Saving a
 * score and confirming abandonment go to onSubmitScore and AbandonConfirmButton, which get the
 * coroutine scope, the view model and the raw MutableState and State holders rather than the
 * delegated vars. StandingsCard, RoundsCard and ScoreDialog all resolve seat numbers to nicknames
 * through the standings list.
 */
package app.ralberel.ui.screens.americano

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.ralberel.App
import app.ralberel.R
import app.ralberel.data.model.AmericanoRound
import app.ralberel.data.model.AmericanoStanding
import app.ralberel.data.model.AmericanoStatus
import app.ralberel.ui.components.Avatar
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.viewmodel.AmericanoDetailViewModel
import kotlinx.coroutines.launch

@Composable
fun AmericanoDetailScreen(
    navController: NavHostController,
    sessionId: String,
) {
    val ctx = LocalContext.current
    // The cast throws ClassCastException if the application object is not an App.
    val app = ctx.applicationContext as App
    // viewModel() calls the factory only when the current ViewModelStoreOwner has no
    // AmericanoDetailViewModel yet. If sessionId later changes under the same owner, the instance
    // built for the first id is kept.
    val vm: AmericanoDetailViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return AmericanoDetailViewModel(app.auth, app.americano, sessionId) as T
            }
        },
    )
    // The State object is kept next to the delegated `state` because AbandonConfirmButton takes
    // the holder itself rather than a snapshot value.
    val uiState = vm.uiState.collectAsState()
    val state by uiState
    val scope = rememberCoroutineScope()
    // Both dialog states are remembered without keys, so they survive recomposition but reset when
    // the screen leaves composition. Their holders are also passed to helpers defined outside this
    // composable.
    val editRoundState = remember { mutableStateOf<AmericanoRound?>(null) }
    var editRound by editRoundState
    val confirmAbandonState = remember { mutableStateOf(false) }
    var confirmAbandon by confirmAbandonState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // loading is tested before session, so a session that is still null while loading shows
        // the loading text instead of the not-found error.
        if (state.loading) {
            Text(stringResource(R.string.common_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (state.session == null) {
            Text(
                "Сессия не найдена",
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            // Reached only when the check above found session non-null; the value is read once
            // into a local for the rest of the branch.
            val session = state.session!!
            // A null name falls back to the localized unnamed label.
            ScreenTitle(session.name ?: stringResource(R.string.americano_unnamed))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "${session.playerCount} ${stringResource(R.string.americano_players_short)}  ·  " +
                        "${session.pointsPerRound} ${stringResource(R.string.americano_pts_short)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The badge appears only for sessions flagged skillBalanced.
                if (session.skillBalanced) {
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = Color(0xFFD1FAE5),
                    ) {
                        Text(
                            "✨ ELO-balanced",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color(0xFFb388ff),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // Any error message is shown above the cards; the cards stay visible with whatever
            // standings and rounds the state still holds.
            if (state.errorMessage != null) {
                Text(state.errorMessage!!, color = MaterialTheme.colorScheme.error)
            }

            // Standings card
            StandingsCard(state.standings)

            // Rounds card
            RoundsCard(
                rounds = state.rounds,
                standings = state.standings,
                canEdit = session.status == AmericanoStatus.IN_PROGRESS,
                onEditRound = { editRound = it },
            )

            // Abandon (creator only)
            if (session.status == AmericanoStatus.IN_PROGRESS &&
                state.currentPlayerId != null &&
                session.createdByPlayerId == state.currentPlayerId
            ) {
                // The abandon button needs an in-progress session and a known current player who
                // created the session. The null check keeps a null createdByPlayerId from matching
                // a null currentPlayerId. A tap only raises the confirm flag, and the button stays
                // disabled while abandonBusy is true.
                OutlinedButton(
                    onClick = { confirmAbandon = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                    enabled = !state.abandonBusy,
                ) { Text("Отменить сессию") }
            }
        }
    }

    // Dismissing the dialog or pressing the back button clears the flag. The confirm action is
    // left to AbandonConfirmButton.
    if (confirmAbandon) {
        AlertDialog(
            onDismissRequest = { confirmAbandon = false },
            title = { Text("Отменить сессию?") },
            confirmButton = { AbandonConfirmButton(scope, vm, navController, confirmAbandonState, uiState) },
            dismissButton = {
                TextButton(onClick = { confirmAbandon = false }) { Text("Назад") }
            },
        )
    }

    // The delegated var is copied to a local val because delegated locals cannot be smart-cast.
    // This also hands the same non-null round to both ScoreDialog and onSubmitScore.
    val round = editRound
    if (round != null) {
        // If session becomes null while the dialog is open, the sum check falls back to 24 points
        // per round.
        ScoreDialog(
            round = round,
            standings = state.standings,
            pointsPerRound = state.session?.pointsPerRound ?: 24,
            onDismiss = { editRound = null },
            onSubmit = onSubmitScore(scope, vm, round, editRoundState),
        )
    }
}

@Composable
private fun StandingsCard(standings: List<AmericanoStanding>) {
    // Rows keep the order of the list received; nothing here re-sorts by totalPoints.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("ТАБЛИЦА", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
            // A divider goes between rows only: none before the first or after the last.
            standings.forEachIndexed { idx, row ->
                if (idx > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The rank is the list position plus one, so idx 0 shows "1". Ties still get
                    // distinct numbers.
                    Text("${idx + 1}", modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Avatar(row.nickname, row.avatarUrl, size = 28.dp)
                    Text(row.nickname, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text(row.totalPoints.toString(), fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

@Composable
private fun RoundsCard(
    rounds: List<AmericanoRound>,
    standings: List<AmericanoStanding>,
    canEdit: Boolean,
    onEditRound: (AmericanoRound) -> Unit,
) {
    // The lookup lambda is rebuilt only when the standings list changes. Each call scans the list
    // linearly, and a seat with no standing shows as its number, so seat 5 becomes "#5".
    val seatToName = remember(standings) { { seat: Int -> standings.firstOrNull { it.seat == seat }?.nickname ?: "#$seat" } }
    // Rounds are listed by ascending roundNumber whatever order they arrive in. Matches inside a
    // round are ordered by court.
    val byRound = rounds.groupBy { it.roundNumber }.toSortedMap()
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("РАУНДЫ", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
            for ((rn, matches) in byRound) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Раунд $rn", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall)
                    // sortedWith builds a new sorted copy on every recomposition and leaves the
                    // received list unchanged.
                    matches.sortedWith(CourtNumberComparator()).forEach { m ->
                        RoundLine(m, seatToName, canEdit, onEditRound)
                    }
                }
            }
        }
    }
}

@Composable
private fun RoundLine(
    m: AmericanoRound,
    seatToName: (Int) -> String,
    canEdit: Boolean,
    onEditRound: (AmericanoRound) -> Unit,
) {
    // Each team is shown as its two seat names joined by a slash.
    val teamA = "${seatToName(m.teamASeat1)} / ${seatToName(m.teamASeat2)}"
    val teamB = "${seatToName(m.teamBSeat1)} / ${seatToName(m.teamBSeat2)}"
    // A score is shown only when both sides are set, so 14 and 10 give "14 : 10". A half-filled
    // round shows the dash.
    val score = if (m.scoreA != null && m.scoreB != null) "${m.scoreA} : ${m.scoreB}" else "—"
    // Rows are clickable only when canEdit, which the caller ties to an in-progress session.
    // clickable comes before padding, so the vertical padding is part of the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (canEdit) Modifier.clickable { onEditRound(m) } else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(teamA, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // The colour checks only scoreA, so any round whose scoreA is null is drawn in the primary
        // colour.
        Text(
            score,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            color = if (m.scoreA == null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        Text(teamB, modifier = Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun ScoreDialog(
    round: AmericanoRound,
    standings: List<AmericanoStanding>,
    pointsPerRound: Int,
    onDismiss: () -> Unit,
    onSubmit: (Int, Int) -> Unit,
) {
    // The fields are seeded from the round's existing scores only when the dialog enters
    // composition. remember has no key, so a different round in the same dialog instance would
    // keep the old text.
    var a by remember { mutableStateOf(round.scoreA?.toString() ?: "") }
    var b by remember { mutableStateOf(round.scoreB?.toString() ?: "") }
    val aInt = a.toIntOrNull()
    val bInt = b.toIntOrNull()
    // A mismatch is flagged only when both fields parse. With pointsPerRound 24, 14 and 10 pass
    // while 15 and 10 fail. A blank field is not a mismatch, but it still keeps Save disabled.
    val sumMismatch = aInt != null && bInt != null && (aInt + bInt) != pointsPerRound
    val seatToName = remember(standings) { { seat: Int -> standings.firstOrNull { it.seat == seat }?.nickname ?: "#$seat" } }
    // Save is enabled only when both values parse and sum to pointsPerRound. Its onClick repeats
    // the null test because aInt and bInt are nullable values captured by the lambda.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Раунд ${round.roundNumber}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${seatToName(round.teamASeat1)} / ${seatToName(round.teamASeat2)}",
                    style = MaterialTheme.typography.bodyMedium)
                // Input is stripped to digits and cut to three characters. toIntOrNull therefore
                // gives at most 999 and never overflows, and clearing the field makes it null.
                OutlinedTextField(
                    value = a,
                    onValueChange = { a = it.filter { c -> c.isDigit() }.take(3) },
                    label = { Text("Очки team A") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                )
                Text("${seatToName(round.teamBSeat1)} / ${seatToName(round.teamBSeat2)}",
                    style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = b,
                    onValueChange = { b = it.filter { c -> c.isDigit() }.take(3) },
                    label = { Text("Очки team B") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                    ),
                )
                // The required-sum hint is always shown and switches to the error colour only
                // while sumMismatch is true.
                Text(
                    "Сумма должна быть $pointsPerRound",
                    color = if (sumMismatch) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            Button(
                enabled = aInt != null && bInt != null && !sumMismatch,
                onClick = { if (aInt != null && bInt != null) onSubmit(aInt, bInt) },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}
