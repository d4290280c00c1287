/*
 * Shows the user's matches in three stacked sections (those waiting for the user's confirmation,
 * those waiting on other players, and confirmed ones with an all/mine filter), all read from
 * MatchesViewModel's uiState. The view model is built once from the App's auth and matches objects
 * and then refreshed by a 30-second polling loop, the refresh button and the filter chips. Tapping
 * a card opens that match's detail route, and the plus button opens the new-match route. Each card
 * works out its two teams by side "A" and "B", joins the set scores in set order and shows a
 * coloured status label.
 */
package app.ralberel.ui.screens.matches

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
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
import app.ralberel.data.model.MatchRow
import app.ralberel.data.model.MatchStatus
import app.ralberel.ui.components.Avatar
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.screens.leaderboard.LeaderboardSlots
import app.ralberel.ui.theme.Amber600
import app.ralberel.ui.theme.Emerald600
import app.ralberel.ui.theme.Red600
import app.ralberel.ui.viewmodel.MatchesFilter
import app.ralberel.ui.viewmodel.MatchesViewModel
import kotlinx.coroutines.delay

@Composable
fun MatchesScreen(navController: NavHostController) {
    // The cast requires the manifest's application class to be App; any other Application subclass
    // throws ClassCastException here.
    val app = LocalContext.current.applicationContext as App
    // create runs only when the owner's ViewModelStore has no MatchesViewModel yet, so
    // recompositions reuse the same instance and its state.
    val vm: MatchesViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create is generic in T; this factory ignores
            // modelClass and always builds a MatchesViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MatchesViewModel(app.auth, app.matches) as T
        },
    )
    // Each new uiState emission recomposes the screen through this delegated state.
    val s by vm.uiState.collectAsState()

    // Auto-refresh every 30 s.
    LaunchedEffect(Unit) {
        // The loop never exits by itself; leaving composition cancels the effect, which stops it
        // at the suspended delay call.
        while (true) {
            // The delay comes before the reload, so entering the screen triggers no immediate
            // reload and the first one happens after 30 seconds.
            delay(30_000)
            vm.reload(silent = true)
        }
    }

    // verticalScroll composes every card at once rather than lazily, so the cost grows with the
    // number of matches.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            ScreenTitle(stringResource(R.string.nav_matches))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.reload(silent = true) }) { RefreshIcon() }
                Button(onClick = { navController.navigate(Route.NewMatch.path) }) { PlusIcon() }
            }
        }

        // The loading text replaces the content only when nothing has loaded yet; for example,
        // with loading true and three confirmed matches, the lists stay visible during the reload.
        if (s.loading && s.pendingForMe.isEmpty() && s.awaitingOthers.isEmpty() && s.confirmed.isEmpty()) {
            Text(stringResource(R.string.common_loading), style = MaterialTheme.typography.bodySmall)
        } else {
            // An error is shown above whatever lists are present, so stale data and the message
            // can appear together.
            s.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Section: pending my confirmation
            if (s.pendingForMe.isNotEmpty()) {
                // The count is appended before SectionTitle uppercases the whole string, so two
                // pending matches give the title followed by "(2)".
                SectionTitle("${stringResource(R.string.matches_confirm_title)} (${s.pendingForMe.size})", highlighted = true)
                for (m in s.pendingForMe) MatchCard(m) { navController.navigate(Route.MatchDetail.pathFor(m.id)) }
            }

            if (s.awaitingOthers.isNotEmpty()) {
                SectionTitle("${stringResource(R.string.matches_awaiting_others)} (${s.awaitingOthers.size})", highlighted = false)
                for (m in s.awaitingOthers) MatchCard(m) { navController.navigate(Route.MatchDetail.pathFor(m.id)) }
            }

            // Section: CONFIRMED with filter toggle
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                // Unlike the two sections above, the confirmed header and filter chips are always
                // shown, even when the list is empty.
                SectionTitle(stringResource(R.string.matches_confirmed_title), highlighted = false)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    // The chip matching the current filter renders as selected; tapping it still
                    // calls setFilter with the same value.
                    FilterChipButton(stringResource(R.string.matches_filter_all), s.filter == MatchesFilter.ALL) {
                        vm.setFilter(MatchesFilter.ALL)
                    }
                    FilterChipButton(stringResource(R.string.matches_filter_mine), s.filter == MatchesFilter.MINE) {
                        vm.setFilter(MatchesFilter.MINE)
                    }
                }
            }
            if (s.confirmed.isEmpty()) {
                // A dash placeholder keeps the confirmed section from looking blank when the
                // filter leaves no matches.
                Text("\u2014", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                for (m in s.confirmed) MatchCard(m) { navController.navigate(Route.MatchDetail.pathFor(m.id)) }
            }
        }
    }
}

@Composable
private fun RefreshIcon() = LeaderboardSlots.refreshIcon()

@Composable
private fun PlusIcon() = Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.match_new_title))

@Composable
private fun SectionTitle(title: String, highlighted: Boolean) {
    // Only the pending-for-me section passes highlighted = true, which gives it the amber colour.
    Text(
        title.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = if (highlighted) Amber600 else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun FilterChipButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // Both branches share the onClick and padding; only the filled versus outlined style shows
    // which chip is selected.
    if (selected) {
        Button(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) { Text(label, style = MaterialTheme.typography.bodySmall) }
    } else {
        OutlinedButton(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        ) { Text(label, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun MatchCard(m: MatchRow, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // firstOrNull takes the first team with side "A" or "B"; a missing side leaves every
            // value null, so TeamLine draws guest avatars and "?" names.
            val teamA = m.teams.firstOrNull { it.side == "A" }
            val teamB = m.teams.firstOrNull { it.side == "B" }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each Pair holds player1 first and player2 second, and TeamLine relies on the
                // same order across all three pairs.
                TeamLine(
                    nicknames = teamA?.player1?.nickname to teamA?.player2?.nickname,
                    userIds = teamA?.player1?.userId to teamA?.player2?.userId,
                    avatarUrls = teamA?.player1?.avatarUrl to teamA?.player2?.avatarUrl,
                    won = m.winningSide == "A",
                )
                TeamLine(
                    nicknames = teamB?.player1?.nickname to teamB?.player2?.nickname,
                    userIds = teamB?.player1?.userId to teamB?.player2?.userId,
                    avatarUrls = teamB?.player1?.avatarUrl to teamB?.player2?.avatarUrl,
                    won = m.winningSide == "B",
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Sorting by setNumber makes the text independent of list order; sets numbered 2
                // (4-6) and 1 (6-3) give "6-3 4-6", and an empty list gives an empty string.
                val scoreText = m.sets.sortedBy { it.setNumber }
                    .joinToString(" ") { "${it.gamesA}-${it.gamesB}" }
                Text(scoreText, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                StatusBadge(m.status)
            }
        }
    }
}

@Composable
private fun TeamLine(
    nicknames: Pair<String?, String?>,
    userIds: Pair<String?, String?>,
    avatarUrls: Pair<String?, String?>,
    won: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // isGuest is true whenever the userId is null, including when the whole team or player is
        // absent.
        Avatar(nicknames.first, photoUrl = avatarUrls.first, isGuest = userIds.first == null, size = 18.dp)
        Text(
            nicknames.first ?: "?",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (won) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text("/", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        Avatar(nicknames.second, photoUrl = avatarUrls.second, isGuest = userIds.second == null, size = 18.dp)
        Text(
            nicknames.second ?: "?",
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (won) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun StatusBadge(status: MatchStatus) {
    // The when is used as an expression with no else branch, so adding a MatchStatus value stops
    // compilation until it gets a label and colour here.
    val (label, color) = when (status) {
        MatchStatus.PENDING_CONFIRMATION -> stringResource(R.string.match_status_pending) to Amber600
        MatchStatus.CONFIRMED -> stringResource(R.string.match_status_confirmed) to Emerald600
        MatchStatus.DISPUTED -> stringResource(R.string.match_status_disputed) to Red600
        MatchStatus.EXPIRED -> stringResource(R.string.match_status_expired) to MaterialTheme.colorScheme.outline
    }
    Text(label, style = MaterialTheme.typography.labelSmall, color = color)
}
