/*
 * Shows the user's Americano sessions as a scrollable list, with a button to start a new one and
 * cards that open a session's detail screen. The screen builds its view model through an inline
 * factory from the App's auth and americano objects. It then collects the view model's uiState and
 * renders one of four states: loading, error, empty, or the session cards. Each card shows the
 * session's name or a fallback, the part of createdAt before 'T', the player count, the points per
 * round and a coloured status label.
 */
package app.ralberel.ui.screens.americano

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import app.ralberel.data.model.AmericanoSession
import app.ralberel.data.model.AmericanoStatus
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.theme.Emerald600
import app.ralberel.ui.viewmodel.AmericanoListViewModel

@Composable
fun AmericanoListScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The cast needs the manifest's application class to be App; any other class throws
    // ClassCastException here.
    val app = context.applicationContext as App
    // The factory ignores modelClass and always builds AmericanoListViewModel, so the unchecked
    // cast holds only because this call asks for that type.
    val viewModel: AmericanoListViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AmericanoListViewModel(app.auth, app.americano) as T
        },
    )
    // Each new uiState emission recomposes the screen with the latest value.
    val state by viewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScreenTitle(text = stringResource(R.string.americano_title))
            Button(onClick = { navController.navigate(Route.AmericanoNew.path) }) {
                Text(stringResource(R.string.americano_new))
            }
        }

        when {
            // Branch order sets priority: while loading is true, neither an error nor existing
            // sessions are shown, and an error hides the empty message.
            state.loading -> Text(stringResource(R.string.common_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // state is a delegated local, so the null check above does not smart-cast
            // errorMessage, hence the !!.
            state.errorMessage != null -> Text(state.errorMessage!!, color = MaterialTheme.colorScheme.error)
            state.sessions.isEmpty() -> Text(stringResource(R.string.americano_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> state.sessions.forEach { session ->
                SessionCard(session = session, onClick = { navController.navigate(Route.AmericanoDetail.pathFor(session.id)) })
            }
        }
    }
}

@Composable
private fun SessionCard(session: AmericanoSession, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card one tap target that opens this session's
    // detail route.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all width left over, which keeps the status label
            // pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = session.name ?: stringResource(R.string.americano_unnamed), fontWeight = FontWeight.SemiBold)
                // substringBefore('T') keeps the text before the first 'T' and returns the whole
                // string if there is none. For example, 8 players and 21 points read "<date>  ·  8
                // <players>  ·  21 <pts>".
                Text(
                    text = "${session.createdAt.substringBefore('T')}  ·  ${session.playerCount} ${stringResource(R.string.americano_players_short)}  ·  ${session.pointsPerRound} ${stringResource(R.string.americano_pts_short)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // This when has no else branch, so it compiles only while these three cases cover
            // every AmericanoStatus value.
            val (labelText, labelColor) = when (session.status) {
                AmericanoStatus.IN_PROGRESS -> stringResource(R.string.americano_status_in_progress) to MaterialTheme.colorScheme.primary
                AmericanoStatus.COMPLETED -> stringResource(R.string.americano_status_completed) to Emerald600
                AmericanoStatus.ABANDONED -> stringResource(R.string.americano_status_abandoned) to MaterialTheme.colorScheme.outline
            }
            Text(text = labelText, color = labelColor, style = MaterialTheme.typography.labelSmall)
        }
    }
}
