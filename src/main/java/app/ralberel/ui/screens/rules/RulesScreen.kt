package app.ralberel.ui.screens.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.ralberel.R

/** The club's rules, a section per [RulesAnchor]; a route's anchor scrolls to its section. */
@Composable
fun RulesScreen(navController: NavHostController) {
    val anchor = RulesAnchor.fromKey(navController.currentBackStackEntry?.arguments?.getString("anchor"))
    val sections = listOf(
        RuleSection(RulesAnchor.MATCHES, R.string.rules_matches, stringArrayResource(R.array.rules_matches_items).toList()),
        RuleSection(RulesAnchor.CONFIRMATION, R.string.rules_confirmation, stringArrayResource(R.array.rules_confirmation_items).toList()),
        RuleSection(RulesAnchor.INVITES, R.string.rules_invites, stringArrayResource(R.array.rules_invites_items).toList()),
        RuleSection(RulesAnchor.RATING, R.string.rules_rating, stringArrayResource(R.array.rules_rating_items).toList()),
        RuleSection(RulesAnchor.AMERICANO, R.string.rules_americano, stringArrayResource(R.array.rules_americano_items).toList()),
    )
    val listState = rememberLazyListState()
    LaunchedEffect(anchor) {
        // Item 0 is the title, so section i is item i + 1.
        val index = sections.indexOfFirst { it.anchor == anchor }
        if (index >= 0) listState.scrollToItem(index + 1)
    }
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(content = RulesSlots.title)
        items(sections) { section ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(section.titleRes), style = MaterialTheme.typography.titleMedium)
                section.items.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
            }
        }
    }
}
