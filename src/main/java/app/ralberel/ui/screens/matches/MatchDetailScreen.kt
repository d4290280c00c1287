/*
 * Shows one match's details and, while the match is pending, the confirm, reject and delete
 * actions, backed by a view model created for the given match id. The screen collects the view
 * model's UI state and shows loading text, not-found text or the match content. Button taps launch
 * suspend calls on the view model in the screen's coroutine scope, and a deleted flag in the state
 * triggers back navigation. The content draws teams A and B, the sets in number order and the
 * confirmation statuses. A guest-slot map built once per match is handed down to every player row.
 */
package app.ralberel.ui.screens.matches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.ralberel.App
import app.ralberel.R
import app.ralberel.data.model.ConfirmationDecision
import app.ralberel.data.model.MatchRow
import app.ralberel.data.model.PlayerRef
import app.ralberel.ui.components.Avatar
import app.ralberel.ui.theme.Amber600
import app.ralberel.ui.theme.Emerald50
import app.ralberel.ui.theme.Emerald600
import app.ralberel.ui.theme.Red600
import app.ralberel.ui.viewmodel.MatchDetailViewModel
import kotlinx.coroutines.launch

@Composable
fun MatchDetailScreen(
    navController: NavHostController,
    matchId: String,
) {
    // The cast assumes the application class is App, which supplies the auth and matches objects
    // passed to the view model.
    val app = LocalContext.current.applicationContext as App
    // viewModel() calls create only when the owner holds no instance yet, so the view model, and
    // the matchId it captured, survive recomposition.
    val vm: MatchDetailViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MatchDetailViewModel(app.auth, app.matches, matchId) as T
    })
    val state by vm.uiState.collectAsState()
    // Coroutines launched in this scope are tied to the composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()

    // Navigate back once the match has been deleted.
    LaunchedEffect(state.deleted) {
        // The effect restarts whenever state.deleted changes, so the pop runs once when the flag
        // turns true and does nothing when it is false.
        if (state.deleted) navController.popBackStack()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Loading is checked first, so a null match while loading shows the loading text rather
        // than the not-found text.
        when {
            state.loading -> Text("Загрузка…")
            state.match == null -> Text("Матч не найден")
            else -> {
                // The null case was already handled by the branch above. The local copy is needed
                // because the compiler cannot smart-cast a property read through the delegated
                // state.
                val match = state.match!!
                MatchDetailContent(row = match)
                // Confirmation actions are shown only while the match is pending.
                if (state.isPending) {
                    PendingActions(
                        amIPendingConfirmer = state.amIPendingConfirmer,
                        amICreator = state.amICreator,
                        busy = state.actionBusy,
                        onConfirm = { scope.launch { vm.confirmMatch() } },
                        onReject = { scope.launch { vm.rejectMatch() } },
                        onDelete = { scope.launch { vm.deleteMatch() } },
                    )
                }
                // The error text appears only in the loaded branch, under any actions; the loading
                // and not-found branches never show it.
                state.errorMessage?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
private fun MatchDetailContent(row: MatchRow) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Матч", style = MaterialTheme.typography.headlineMedium)
            // Only the part before the first 'T' is kept, which is the date of an ISO-style
            // timestamp; a string with no 'T' is shown whole.
            Text(
                row.createdAt.substringBefore('T'),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            // Teams
            val teamA = row.teams.firstOrNull { it.side == "A" }
            // Each team is picked by its side letter, and the first match wins if a side repeats.
            // A missing side gives null players, which appear as "?" rows.
            val teamB = row.teams.firstOrNull { it.side == "B" }
            // Build a stable guest→slot mapping for the whole match (across both teams)
            val guestSlot = listOfNotNull(teamA?.player1, teamA?.player2, teamB?.player1, teamB?.player2)
                .filter { it.userId == null && it.id != null }
                .mapIndexed { idx, ref -> ref.id!! to idx }
                .toMap()
            // guestSlot numbers the guests (no userId but a non-null id) in the order A1, A2, B1,
            // B2. For example, if only A2 and B1 are guests, the map is {A2.id→0, B1.id→1}.
            // Because both teams share this one map, guest indices never collide across teams. A
            // repeated id keeps its last index.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A team is highlighted only when winningSide equals its letter; a null or other
                // value highlights neither team.
                TeamBlock(teamA?.player1, teamA?.player2, row.winningSide == "A", guestSlot, Modifier.weight(1f))
                Text("vs", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                TeamBlock(teamB?.player1, teamB?.player2, row.winningSide == "B", guestSlot, Modifier.weight(1f))
            }

            // Sets
            Text("Счёт", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
            // Sets are drawn from a sorted copy, so out-of-order input still lists as set 1, 2, 3.
            row.sets.sortedBy { it.setNumber }.forEach { s ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        "Сет ${s.setNumber}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The tiebreak suffix appears only when both values exist. For example, games
                    // 7-6 with tiebreaks 7 and 5 render as "7-6  (7-5)".
                    val tb = if (s.tiebreakA != null && s.tiebreakB != null) {
                        "  (${s.tiebreakA}-${s.tiebreakB})"
                    } else ""
                    Text("${s.gamesA}-${s.gamesB}$tb", style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Confirmation statuses.
            if (row.confirmations.isNotEmpty()) {
                // Maps each player id to their nickname, and is recomputed only when row.teams
                // changes; players without an id are left out.
                val playerNames = remember(row.teams) {
                    listOfNotNull(teamA?.player1, teamA?.player2, teamB?.player1, teamB?.player2)
                        .mapNotNull { r -> r.id?.let { id -> id to r.nickname } }
                        .toMap()
                }
                Text(
                    "Подтверждения",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
                row.confirmations.forEach { c ->
                    val color = when (c.decision) {
                        ConfirmationDecision.PENDING -> Amber600
                        ConfirmationDecision.CONFIRMED -> Emerald600
                        ConfirmationDecision.REJECTED -> Red600
                    }
                    val statusLabel = when (c.decision) {
                        ConfirmationDecision.PENDING -> "ждём"
                        ConfirmationDecision.CONFIRMED -> "подтвердил"
                        ConfirmationDecision.REJECTED -> "отклонил"
                    }
                    // A confirmation whose playerId matches none of the four players shows a dash
                    // instead of a name.
                    val name = playerNames[c.playerId] ?: "—"
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(name, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text(statusLabel, color = color, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * Confirmation actions for a pending match.
 * Only the pending confirmer sees Confirm/Reject; the creator sees Delete.
 */
@Composable
private fun PendingActions(
    amIPendingConfirmer: Boolean,
    amICreator: Boolean,
    busy: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
    onDelete: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The two flags are independent. Both true shows all three buttons, and both false
            // leaves an empty surface.
            if (amIPendingConfirmer) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Every button is disabled while busy is true, so a tap cannot launch a second
                    // action until the state clears the flag.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                    ) { Text(stringResource(R.string.confirm)) }
                    OutlinedButton(
                        onClick = onReject,
                        modifier = Modifier.weight(1f),
                        enabled = !busy,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) { Text(stringResource(R.string.reject)) }
                }
            }
            if (amICreator) {
                TextButton(
                    onClick = onDelete,
                    enabled = !busy,
                ) { Text(stringResource(R.string.delete)) }
            }
        }
    }
}

/**
 * Stacks the team's two player rows on a card tinted with the emerald background when the team
 * won.
 */
@Composable
private fun TeamBlock(
    p1: PlayerRef?,
    p2: PlayerRef?,
    isWinner: Boolean,
    guestSlot: Map<String, Int>,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = if (isWinner) Emerald50 else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PlayerRow(p1, guestSlot)
            PlayerRow(p2, guestSlot)
        }
    }
}

@Composable
private fun PlayerRow(ref: PlayerRef?, guestSlot: Map<String, Int>) {
    // A missing player is drawn as a muted "?" and no avatar.
    if (ref == null) {
        Text("?", color = MaterialTheme.colorScheme.outline)
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The guest index comes from the shared guestSlot map; registered players and refs without
        // an id get null.
        Avatar(
            name = ref.nickname,
            photoUrl = ref.avatarUrl,
            isGuest = ref.isGuest,
            guestIndex = ref.id?.let { guestSlot[it] },
            size = 22.dp,
        )
        Text(ref.nickname, style = MaterialTheme.typography.bodyMedium)
    }
}
