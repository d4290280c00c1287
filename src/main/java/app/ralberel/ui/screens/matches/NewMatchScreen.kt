/*
 * Renders a form for recording a new padel-style match: the signed-in player with a partner, two
 * opponents, a match format with a golden point switch, and game and tiebreak scores for each set.
 * The pickers, format and score rows live in remembered Compose state inside NewMatchScreen. The
 * view model supplies the current player, validation, submission and a UI state with a submitting
 * flag, a backend error key and a created match id. A tap on submit first runs validate and maps
 * the result to a localized message, and only an Ok result launches submit. Once a created match
 * id appears, an effect navigates to that match's detail screen.
 */
package app.ralberel.ui.screens.matches

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import app.ralberel.ui.components.PickedPlayer
import app.ralberel.ui.components.PlayerPicker
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.screens.rules.RulesAnchor
import app.ralberel.ui.viewmodel.BackendErrorKey
import app.ralberel.ui.viewmodel.MatchFormatOption
import app.ralberel.ui.viewmodel.MatchValidation
import app.ralberel.ui.viewmodel.NewMatchViewModel
import app.ralberel.ui.viewmodel.SetEntry
import kotlinx.coroutines.launch

/**
 * Ekran dodawania nowego meczu.
 */
@Composable
fun NewMatchScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The cast assumes the application class is App; any other Application type throws
    // ClassCastException here.
    val app = context.applicationContext as App
    // A new factory object is built on every composition, but viewModel() only uses it when the
    // store owner has no NewMatchViewModel yet; later calls return the existing instance.
    val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            NewMatchViewModel(app.auth, app.matches) as T
    }
    val vm: NewMatchViewModel = viewModel(factory = factory)
    // Every emission of uiState recomposes the screen, which refreshes the submitting flag, the
    // error text and the created id.
    val ui by vm.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    // me is read straight from the view model on each composition; while it is null the form below
    // is not composed (see the early return).
    val me = vm.me
    val repo = remember { app.players }

    // The three picks start empty and are held with remember, not rememberSaveable, so they
    // survive recomposition but not recreation of the activity.
    var partnerPicked by remember { mutableStateOf<PickedPlayer?>(null) }
    var opponent1Picked by remember { mutableStateOf<PickedPlayer?>(null) }
    var opponent2Picked by remember { mutableStateOf<PickedPlayer?>(null) }
    // The BEST_OF_3 default matches the two initial set rows created just below.
    var format by remember { mutableStateOf(MatchFormatOption.BEST_OF_3) }
    var goldenPoint by remember { mutableStateOf(false) }
    var sets by remember { mutableStateOf(listOf(SetEntry(), SetEntry())) }
    // A one-set or pro-set match has one set row, best of 3 two; set 1 is kept.
    fun pickFormat(f: MatchFormatOption) {
        // Example: in best of 3 with rows [s1, s2, s3], picking PRO_SET leaves [s1]; picking
        // BEST_OF_3 again gives [s1, empty], so s2 and s3 are lost. Moving between PRO_SET and
        // ONE_SET keeps the single row, and picking the current format changes nothing.
        if (f != format) sets = if (f == MatchFormatOption.BEST_OF_3) listOf(sets[0], SetEntry()) else sets.take(1)
        format = f
    }
    // Holds an already translated message produced by the submit click; it takes priority over any
    // backend error when the error text is chosen.
    var localError by remember { mutableStateOf<String?>(null) }

    val createdMatchId = ui.createdMatchId
    // Keyed on the id, so the effect restarts only when the id changes; a null id ends the effect
    // without navigating.
    LaunchedEffect(createdMatchId) {
        val id = ui.createdMatchId ?: return@LaunchedEffect
        navController.navigate(Route.MatchDetail.pathFor(id)) {
            // With inclusive = false the matches route stays on the back stack, and entries above
            // it, this form included, are removed. Back from the detail screen therefore returns
            // to the matches list when that route is on the stack.
            popUpTo(Route.Matches.path) { inclusive = false }
        }
    }

    // Czyść błędy przy każdej zmianie wejścia
    LaunchedEffect(partnerPicked, opponent1Picked, opponent2Picked, format, sets) {
        // This runs on first composition too, when there is nothing to clear.
        // goldenPoint and localError are not keys, so toggling the switch or setting an
        // error here does not restart this effect.
        if (localError != null) localError = null
        // clearErrors is called only when a backend error key is present, using the UI state seen
        // when the effect starts.
        if (ui.backendErrorKey != null) vm.clearErrors()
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
            ScreenTitle(stringResource(R.string.match_new_title))
            // Link do zasad, kotwica: matches
            Text(
                text = stringResource(R.string.rules_link_short),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.clickable {
                    // Opens the rules screen at the anchor key for matches.
                    navController.navigate(Route.Rules.pathFor(RulesAnchor.MATCHES.key))
                },
            )
        }

        if (me == null) {
            Text(
                text = stringResource(R.string.common_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Leaves the Column early, so the pickers, score rows and submit button appear only on
            // a later composition in which vm.me is non-null.
            return@Column
        }

        // setOfNotNull drops empty slots and collapses duplicates, so the set holds one to four
        // ids, including each picker's own current pick. Every picker gets the same set.
        val otherPickedIds: Set<String> = setOfNotNull(
            me.id,
            partnerPicked?.id,
            opponent1Picked?.id,
            opponent2Picked?.id,
        )

        // A. TWOJA DRUŻYNA
        SectionCard(title = stringResource(R.string.match_new_team_a)) {
            // Each picker writes only to its own state variable, and every such change is a key of
            // the error-clearing effect, so picking a player clears shown errors.
            PlayerPicker(
                repo,
                me.clubId,
                me.id,
                partnerPicked,
                otherPickedIds,
                { partnerPicked = it },
            )
        }

        // B. PRZECIWNICY
        SectionCard(title = stringResource(R.string.match_new_team_b)) {
            PlayerPicker(
                repo,
                me.clubId,
                me.id,
                opponent1Picked,
                otherPickedIds,
                { opponent1Picked = it },
            )
            PlayerPicker(
                repo,
                me.clubId,
                me.id,
                opponent2Picked,
                otherPickedIds,
                { opponent2Picked = it },
            )
        }

        // C. FORMAT
        SectionCard(title = stringResource(R.string.match_new_format)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The three segments call pickFormat, which also reshapes the set rows, instead of
                // assigning format directly.
                Segment(
                    label = stringResource(R.string.match_new_format_best_of_3),
                    selected = format == MatchFormatOption.BEST_OF_3,
                ) { pickFormat(MatchFormatOption.BEST_OF_3) }
                Segment(
                    label = stringResource(R.string.match_new_format_pro_set),
                    selected = format == MatchFormatOption.PRO_SET,
                ) { pickFormat(MatchFormatOption.PRO_SET) }
                Segment(
                    label = stringResource(R.string.match_new_format_one_set),
                    selected = format == MatchFormatOption.ONE_SET,
                ) { pickFormat(MatchFormatOption.ONE_SET) }
            }
            // The golden point switch applies to every format.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(modifier = Modifier.weight(1f), text = stringResource(R.string.match_new_golden_point))
                Switch(checked = goldenPoint, onCheckedChange = { goldenPoint = it })
            }
        }

        // D. WYNIK
        SectionCard(title = stringResource(R.string.match_new_score)) {
            // Labels are one-based: the row at index 0 shows as set 1. Each field callback
            // captures i and set from its own iteration.
            sets.forEachIndexed { i, set ->
                Text(
                    text = stringResource(R.string.match_new_set_n, i + 1),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // replaced returns a new list, so assigning it to sets changes the state
                    // value, recomposes the rows and restarts the error-clearing effect.
                    NumField(value = set.gamesA, onValueChange = { v ->
                        sets = sets.replaced(i, set.copy(gamesA = v))
                    }, label = "A", modifier = Modifier.weight(1f))
                    NumField(value = set.gamesB, onValueChange = { v ->
                        sets = sets.replaced(i, set.copy(gamesB = v))
                    }, label = "B", modifier = Modifier.weight(1f))
                    NumField(value = set.tiebreakA, onValueChange = { v ->
                        sets = sets.replaced(i, set.copy(tiebreakA = v))
                    }, label = "TB A", modifier = Modifier.weight(1f))
                    NumField(value = set.tiebreakB, onValueChange = { v ->
                        sets = sets.replaced(i, set.copy(tiebreakB = v))
                    }, label = "TB B", modifier = Modifier.weight(1f))
                }
            }
            // The extra-set button is offered only in best-of-3 while fewer than three sets exist.
            if (format == MatchFormatOption.BEST_OF_3 && sets.size < 3) {
                // The appended row becomes set 3, after which the button disappears because
                // sets.size is no longer below 3.
                TextButton(onClick = { sets = sets + SetEntry() }) {
                    Text(stringResource(R.string.match_new_add_set))
                }
            }
        }

        // Backend error / local validation error
        val errorText: String? = when (localError) {
            // A local message wins. Example: if localError is null and the key is CROSS_CLUB, the
            // cross-club text is shown; if localError is set, the backend key is ignored.
            null -> when (ui.backendErrorKey) {
                BackendErrorKey.LINEUP_RATE_LIMIT -> stringResource(R.string.match_new_err_lineup_rate_limit)
                BackendErrorKey.NO_DECISIVE_WINNER -> stringResource(R.string.match_new_err_no_winner)
                BackendErrorKey.CROSS_CLUB -> stringResource(R.string.match_new_err_cross_club)
                // RAW shows the backend's own text when present and otherwise falls back to the
                // generic error string.
                BackendErrorKey.RAW -> ui.backendErrorRaw ?: stringResource(R.string.common_error)
                null -> null
            }
            else -> localError
        }
        if (errorText != null) {
            Text(text = errorText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // Submit
        // Teksty błędów pobierane w kompozycji, bo lambda onClick nie jest @Composable.
        val errFillSlots = stringResource(R.string.match_new_err_fill_slots)
        val errSlotsLost = stringResource(R.string.match_new_err_slots_lost)
        val errTwoRegisteredPerTeam = stringResource(R.string.match_new_err_each_team_needs_registered)
        val errTiedNeedDecider = stringResource(R.string.match_new_err_tied_need_decider)
        val errNoDecisiveWinner = stringResource(R.string.match_new_err_no_winner)
        val errCommon = stringResource(R.string.common_error)
        val errSetIncomplete = stringResource(R.string.match_new_err_set_incomplete)
        val errSetNeedsTiebreak = stringResource(R.string.match_new_err_set_needs_tiebreak)
        val errSetTiebreakInvalid = stringResource(R.string.match_new_err_set_tiebreak_invalid)

        // The click path validates, shows any message and stops; only with no message does it
        // launch submission. The button stays disabled while ui.submitting is true.
        Button(
            onClick = {
                val validation = vm.validate(
                    partner = partnerPicked,
                    opponent1 = opponent1Picked,
                    opponent2 = opponent2Picked,
                    format = format,
                    sets = sets,
                )
                val msg: String? = when (validation) {
                    // Ok maps to null, which is the only result that lets the click continue to
                    // submission.
                    MatchValidation.Ok -> null
                    MatchValidation.FillSlots -> errFillSlots
                    MatchValidation.SlotsLost -> errSlotsLost
                    MatchValidation.EachTeamNeedsRegistered -> errTwoRegisteredPerTeam
                    MatchValidation.TiedNeedDecider -> errTiedNeedDecider
                    MatchValidation.NoWinner -> errNoDecisiveWinner
                    is MatchValidation.SetIssue -> {
                        // setIndex is zero-based, so setIndex 1 yields n = 2 in messages such as
                        // "set 2 is incomplete".
                        val n = validation.setIndex + 1
                        // An unrecognized key falls back to the generic error. If that string has
                        // no placeholder, String.format ignores the extra argument.
                        when (validation.key) {
                            "setIncomplete" -> String.format(errSetIncomplete, n)
                            "setNeedsTiebreak" -> String.format(errSetNeedsTiebreak, n)
                            "setTiebreakInvalid" -> String.format(errSetTiebreakInvalid, n)
                            else -> String.format(errCommon, n)
                        }
                    }
                }
                localError = msg
                if (msg != null) return@Button

                localError = null
                scope.launch {
                    // The pickers are read again when the coroutine runs. If any of them is null
                    // by then, the launch ends without calling submit.
                    vm.submit(
                        partner = partnerPicked ?: return@launch,
                        opponent1 = opponent1Picked ?: return@launch,
                        opponent2 = opponent2Picked ?: return@launch,
                        format = format,
                        goldenPoint = goldenPoint,
                        sets = sets,
                    )
                }
            },
            enabled = !ui.submitting,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The label switches while submitting, and enabled blocks repeat taps during that
            // time.
            Text(
                if (ui.submitting) {
                    stringResource(R.string.match_new_submitting)
                } else {
                    stringResource(R.string.match_new_submit)
                },
            )
        }
    }
}

// MARK: - Pomocnicze kompozyty

/** Podmienia element listy o podanym indeksie. */
private fun <T> List<T>.replaced(index: Int, value: T): List<T> = mapIndexed { i, item -> if (i == index) value else item }

/** Segmented button. */
@Composable
private fun RowScope.Segment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected segment is a filled Button and the others are outlined. Each takes weight(1f),
    // so the three share the row width equally.
    if (selected) {
        Button(modifier = Modifier.weight(1f), onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    } else {
        OutlinedButton(modifier = Modifier.weight(1f), onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)) {
            Text(label, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Example: typing or pasting "1a23" passes "12" to the caller. The value stays a String and may be
 * empty; the Number keyboard type is only a hint to the input method.
 */
@Composable
private fun NumField(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier) {
    OutlinedTextField(
        value = value,
        onValueChange = { v ->
            // Tylko cyfry, max 2 znaki
            val filtered = v.filter(Char::isDigit).take(2)
            onValueChange(filtered)
        },
        modifier = modifier,
        label = { Text(label, style = MaterialTheme.typography.bodySmall) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/**
 * Wraps a section in a rounded surface with an uppercased title above its content. Kotlin's
 * uppercase() uses the invariant locale, not the device locale.
 */
@Composable
private fun SectionCard(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                Text(
                    text = title.uppercase(),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                content()
            },
        )
    }
}
