/*
 * Displays a ranked list of players alongside the current club's logo and name. It gets a
 * LeaderboardViewModel through a factory that passes in the application's auth, leaderboard and
 * clubs objects. It then collects the view model's UI state and the auth state, so each new
 * emission recomposes the screen. The header holds a refresh button and a link to the rating
 * rules. Below it, one of three bodies appears: a loading text, an error text, or one
 * LeaderboardRowCard per row. The signed-in player's row is highlighted.
 */
package app.ralberel.ui.screens.leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.ralberel.App
import app.ralberel.R
import app.ralberel.data.AuthState
import app.ralberel.data.LeaderboardRow
import app.ralberel.ui.components.Avatar
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.screens.rules.RulesAnchor
import app.ralberel.ui.viewmodel.LeaderboardViewModel
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay

@Composable
fun LeaderboardScreen(navController: NavHostController) {
    // The cast requires the manifest's application class to be App; any other Application subclass
    // throws ClassCastException here.
    val app = LocalContext.current.applicationContext as App
    // viewModel() keeps the instance in the current ViewModelStoreOwner, so the factory runs only
    // on first creation and recompositions reuse the same view model.
    val vm: LeaderboardViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a LeaderboardViewModel, so the cast
            // to T cannot be checked at compile time.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LeaderboardViewModel(app.auth, app.leaderboard, app.clubs) as T
        },
    )
    val state by vm.uiState.collectAsState()
    val authState by app.auth.state.collectAsState()
    // Null whenever auth is not Ready, and then no row can match, so nothing is highlighted.
    val myId = (authState as? AuthState.Ready)?.player?.id

    // Refresh the standings every 30 seconds while the screen is shown
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the screen enters composition and is
        // cancelled when it leaves, which ends this endless loop. The first reload comes 30
        // seconds in, not at once.
        while (true) {
            delay(30_000)
            vm.reload(true)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                ScreenTitle(stringResource(R.string.leaderboard_title))
                // Shows the empty hint only in the case where the body below would render nothing:
                // not loading, no error, no rows.
                if (!state.loading && state.errorMessage == null && state.rows.isEmpty()) {
                    Text(
                        stringResource(R.string.leaderboard_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The image is skipped when there is no club or the club has no logo URL; the name
                // below can still show without it.
                state.club?.logoUrl?.let { logo ->
                    AsyncImage(
                        model = logo,
                        contentDescription = null,
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                state.club?.let { club ->
                    Text(
                        club.name,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.widthIn(max = 96.dp),
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Manual refresh makes the same call as the timed poll, so both paths go
                    // through one reload.
                    IconButton(onClick = { vm.reload(true) }) {
                        LeaderboardSlots.refreshIcon()
                    }
                    TextButton(
                        onClick = { navController.navigate(Route.Rules.pathFor(RulesAnchor.RATING.key)) },
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                    ) {
                        // Passes the TextButton's RowScope so the slot can lay out its content
                        // within the button's row.
                        LeaderboardSlots.rulesLinkLabel(this)
                    }
                }
            }
        }

        // Loading takes precedence over an error, and an error over rows, so stale rows are hidden
        // while a reload is in progress.
        if (state.loading) {
            Text(
                stringResource(R.string.common_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (state.errorMessage != null) {
            Text(
                state.errorMessage!!,
                color = MaterialTheme.colorScheme.error,
            )
        } else if (state.rows.isNotEmpty()) {
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column {
                    // Rank comes from list position, not rating. The first row is rank 1, and rows
                    // with equal ratings still get distinct consecutive ranks.
                    state.rows.forEachIndexed { idx, row ->
                        LeaderboardRowCard(idx + 1, row, isMe = myId == row.playerId)
                    }
                }
            }
        }
    }
}

/**
 * Renders one row as rank, avatar, nickname, rating and win–loss record. When isMe is true, it
 * adds a translucent primary-container background and a semibold nickname.
 */
@Composable
private fun LeaderboardRowCard(rank: Int, row: LeaderboardRow, isMe: Boolean) {
    val highlight = if (isMe) {
        // At 30% alpha the highlight tints the row while keeping the text on the surface readable.
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
    } else {
        Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(highlight)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "$rank",
            modifier = Modifier.size(24.dp, 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Avatar(name = row.nickname, photoUrl = row.avatarUrl, size = 28.dp)
        Text(
            row.nickname,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (isMe) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            "${row.rating}",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "${row.wins}–${row.losses}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
