package app.ralberel.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.ralberel.R
import app.ralberel.data.PlayerSearchResult
import app.ralberel.data.PlayersRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Picks one player of the club: searches by nickname, or adds the typed name as a guest created by
 * [creatorPlayerId]. Players in [excludeIds] are not offered. A pick shows as a row that clears it.
 */
@Composable
fun PlayerPicker(
    repo: PlayersRepository,
    clubId: String,
    creatorPlayerId: String,
    selected: PickedPlayer?,
    excludeIds: Set<String>,
    onSelect: (PickedPlayer?) -> Unit,
) {
    if (selected != null) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Avatar(selected.nickname, photoUrl = null, isGuest = selected.isGuest, size = 24.dp)
            Text(selected.nickname, Modifier.weight(1f))
            TextButton(onClick = { onSelect(null) }) { Text("✕") }
        }
        return
    }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<PlayerSearchResult>()) }
    LaunchedEffect(query) {
        results = emptyList()
        if (query.isBlank()) return@LaunchedEffect
        delay(300)
        results = runCatching { repo.searchInClub(clubId, query) }.getOrDefault(emptyList())
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(stringResource(R.string.picker_search_label)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        results.filter { it.id !in excludeIds }.forEach { p ->
            TextButton(onClick = { onSelect(PickedPlayer(p.id, p.nickname, isGuest = false)) }) { Text(p.nickname) }
        }
        if (query.isNotBlank()) {
            TextButton(onClick = {
                scope.launch {
                    runCatching { repo.createGuest(clubId, creatorPlayerId, query) }.getOrNull()
                        ?.let { onSelect(PickedPlayer(it.id, it.nickname, isGuest = true)) }
                }
            }) { Text(stringResource(R.string.picker_add_guest, query.trim())) }
        }
    }
}
