/*
 * Builds the form for starting a new americano session: the player count, who sits in each seat,
 * per-seat skill levels when there are eight players, points per round and an optional name. Form
 * values live in remembered Compose state, and the screen lays itself out again from them on each
 * change. On submit the screen builds the ordered player ids, reorders them with findBestSeating
 * when skill balancing applies, and passes them to NewAmericanoViewModel.create. When the view
 * model's state reports a created session id, an effect navigates to that session's detail screen.
 */
package app.ralberel.ui.screens.americano

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.ralberel.App
import app.ralberel.R
import app.ralberel.data.americano.findBestSeating
import app.ralberel.ui.components.PickedPlayer
import app.ralberel.ui.components.PlayerPicker
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.screens.rules.RulesAnchor
import app.ralberel.ui.viewmodel.NewAmericanoViewModel
import kotlinx.coroutines.launch

/**
 * Inclusive bounds for points per round; submit stays disabled for any value outside them.
 */
private const val POINTS_MIN = 12
private const val POINTS_MAX = 64
/**
 * Skill every seat starts with, and the skill given to seats added when the count grows.
 */
private const val DEFAULT_SKILL = 5

@Composable
fun AmericanoNewScreen(navController: NavHostController) {
    val context = LocalContext.current
    val app = context.applicationContext as App
    // The factory builds the view model from the application's auth and americano objects;
    // viewModel() caches it per owner, so recomposition reuses the same instance.
    val viewModel: NewAmericanoViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(
                modelClass: Class<T>,
            ): T = NewAmericanoViewModel(app.auth, app.americano) as T
        },
    )
    val state by viewModel.uiState.collectAsState()
    val scope = rememberCoroutineScope()

    // Null until the current user is known; the form below is not drawn until then.
    val me = viewModel.me
    val playersRepo = remember { app.players }

    var playerCount by remember { mutableStateOf(4) }
    // Sized for the default count of four: three picked seats plus the current user. Seats with no
    // one picked yet stay null.
    var slots by remember { mutableStateOf(List<PickedPlayer?>(3) { null }) }
    // One skill per seat, including the user's at index 0, so skill index k belongs to seat k+1.
    var skills by remember {
        mutableStateOf(List(4) { DEFAULT_SKILL })
    }
    // Kept as raw text so the field can hold partial or invalid input; it is parsed only for
    // validation and on submit.
    var pointsPerRound by remember { mutableStateOf("24") }
    var name by remember { mutableStateOf("") }

    // When the player count flips, grow / shrink the slot lists so we land on
    // the right shape — slots hold N-1 entries because the current user is
    // slot 0.
    LaunchedEffect(playerCount) {
        // getOrNull keeps the picks already made: going from 8 to 4 keeps seats 2 to 4 and drops
        // the rest, and going from 4 to 8 appends four empty seats. Skills work the same way, but
        // new seats get DEFAULT_SKILL.
        slots = List(playerCount - 1) { i -> slots.getOrNull(i) }
        skills = List(playerCount) { i -> skills.getOrNull(i) ?: DEFAULT_SKILL }
    }

    val createdSessionId = state.createdSessionId
    // Keyed on the id, so it runs once each time a new id appears. popUpTo with inclusive = false
    // keeps the list screen and removes everything above it, including this form, from the back
    // stack.
    LaunchedEffect(createdSessionId) {
        val id = state.createdSessionId
        if (id != null) {
            navController.navigate(Route.AmericanoDetail.pathFor(id)) {
                popUpTo(Route.AmericanoList.path) { inclusive = false }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ScreenTitle(stringResource(R.string.americano_new_title))
            TextButton(
                onClick = { navController.navigate(Route.Rules.pathFor(RulesAnchor.AMERICANO.key)) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) { Icon(Icons.Outlined.Info, contentDescription = null) }
        }

        if (me == null) {
            Text(
                stringResource(R.string.common_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Ends the Column early so no seat, validation or submit UI appears while me is null;
            // past this point me is non-null.
            return@Column
        }

        // Given to every picker, so a player already seated, or the user, cannot be picked for a
        // second seat.
        val excludeIds = setOfNotNull(me.id) + slots.mapNotNull { it?.id }.toSet()
        val eightPlayersLocked = playerCount == 8
        // Balancing runs only with eight players and at least two distinct skills. All eight at 5
        // gives a set of size 1, so it does not run. The lists are resized only after the frame in
        // which the count changes, and take() limits the check to the seats in use.
        val skillBalancingWillRun = eightPlayersLocked && skills.take(playerCount).toSet().size > 1
        // True only for eight players who all share one skill, which shows the hint that balancing
        // is skipped.
        val skillBalancingWontRun = eightPlayersLocked && !skillBalancingWillRun

        Card(stringResource(R.string.americano_new_player_count)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Segment(
                    label = stringResource(R.string.americano_new_count_4_label),
                    selected = playerCount == 4,
                ) { playerCount = 4 }
                Segment(
                    label = stringResource(R.string.americano_new_count_8_label),
                    selected = playerCount == 8,
                ) { playerCount = 8 }
            }
            Text(
                if (playerCount == 4) stringResource(R.string.americano_new_schedule_4)
                else stringResource(R.string.americano_new_schedule_8),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Card(stringResource(R.string.americano_new_players)) {
            if (eightPlayersLocked) {
                Text(
                    stringResource(R.string.americano_new_skill_header),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Seat 1 is always the current user and cannot be changed; only the skill is editable.
            SeatRow(
                seatLabel = "${stringResource(R.string.americano_new_seat, 1)}: " +
                    "${me.nickname} (${stringResource(R.string.americano_new_you)})",
                skill = if (eightPlayersLocked) skills[0] else null,
            ) { v -> skills = skills.replaced(0, v) }
            // Slot i is seat i+2, and its skill is at index i+1.
            slots.forEachIndexed { i, picked ->
                Text(
                    stringResource(R.string.americano_new_seat, i + 2),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        PlayerPicker(
                            repo = playersRepo,
                            clubId = me.clubId,
                            creatorPlayerId = me.id,
                            selected = picked,
                            excludeIds = excludeIds,
                            onSelect = { slots = slots.replaced(i, it) },
                        )
                    }
                    // Skill selectors appear only in eight-player mode, the only mode in which
                    // skills affect seating.
                    if (eightPlayersLocked) {
                        SkillSelector(
                            value = skills[i + 1],
                            onChange = { v -> skills = skills.replaced(i + 1, v) },
                        )
                    }
                }
            }
            if (skillBalancingWillRun) {
                Text(
                    stringResource(R.string.americano_new_balance_will_run),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (skillBalancingWontRun) {
                Text(
                    stringResource(R.string.americano_new_balance_wont_run),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Card(stringResource(R.string.americano_new_points_per_round)) {
            OutlinedTextField(
                value = pointsPerRound,
                onValueChange = { pointsPerRound = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }

        Card(stringResource(R.string.americano_new_name_optional)) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
            )
        }

        val slotsFilled = slots.all { it != null }
        // Empty or non-numeric text parses to null and fails the check. With 12..64, "10" and "65"
        // fail while "12", "24" and "64" pass.
        val pointsInBounds = pointsPerRound.toIntOrNull()
            ?.let { it in POINTS_MIN..POINTS_MAX } == true

        // Only one hint shows at a time: empty seats are reported before a bad points value.
        if (!slotsFilled) {
            Text(
                stringResource(R.string.americano_new_err_fill_slots),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (!pointsInBounds) {
            Text(
                stringResource(R.string.americano_new_err_points_range, POINTS_MIN, POINTS_MAX),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Error reported by the view model, shown apart from the form's own checks.
        state.errorMessage?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // The enabled check ensures every slot is filled and the points text parses, so the !! and
        // toInt() in onClick cannot fail when it runs.
        Button(
            enabled = !state.submitting && slotsFilled && pointsInBounds,
            onClick = {
                val ordered = listOf(me.id) + slots.map { it!!.id }
                val bestArrangement = if (skillBalancingWillRun) {
                    // The skills go in seat order. Position k of the result receives
                    // ordered[permutation[k]], so the chosen arrangement applies to player ids
                    // rather than skills.
                    val result = findBestSeating(skills.take(8).toIntArray())
                    result.permutation.map { ordered[it] }
                } else ordered
                scope.launch {
                    viewModel.create(
                        playerIds = bestArrangement,
                        pointsPerRound = pointsPerRound.toInt(),
                        name = name,
                        skillBalanced = skillBalancingWillRun,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (state.submitting) stringResource(R.string.americano_new_submitting)
                else stringResource(R.string.americano_new_submit),
            )
        }
    }
}

/**
 * Titled section container. The title is uppercased, and content goes below it in a spaced column.
 */
@Composable
private fun Card(title: String, content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                title.uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.SemiBold,
            )
            content()
        }
    }
}

/**
 * One choice in a segmented control. The selected option is a filled Button and the others are
 * outlined, and weight(1f) makes every segment share the row equally, which is why it is a
 * RowScope extension.
 */
@Composable
private fun RowScope.Segment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val content: @Composable () -> Unit = {
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
    if (selected) {
        Button(onClick = onClick, modifier = Modifier.weight(1f)) { content() }
    } else {
        OutlinedButton(onClick = onClick, modifier = Modifier.weight(1f)) { content() }
    }
}

/**
 * A fixed seat label. The skill selector appears only when skill is non-null, so passing null
 * hides it.
 */
@Composable
private fun SeatRow(seatLabel: String, skill: Int?, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.weight(1f),
        ) {
            Text(
                seatLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (skill != null) SkillSelector(value = skill, onChange = onChange)
    }
}

/**
 * Shows the current skill on a button that opens a menu of values 0 to 9. Choosing one reports it
 * through onChange and closes the menu. The open or closed state is local to each selector.
 */
@Composable
private fun SkillSelector(value: Int, onChange: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { expanded = true },
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
        ) {
            Text("$value")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            (0..9).forEach { n ->
                DropdownMenuItem(
                    text = { Text("$n") },
                    onClick = {
                        onChange(n)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Returns a new list with only idx changed; an out-of-range idx gives an unchanged copy. Assigning
 * the new list to state triggers recomposition, since the lists are never mutated in place.
 */
private fun <T> List<T>.replaced(idx: Int, value: T): List<T> =
    mapIndexed { i, old -> if (i == idx) value else old }
