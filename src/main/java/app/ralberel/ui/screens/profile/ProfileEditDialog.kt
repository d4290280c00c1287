/*
 * Shows a modal form for editing a player's nickname, hand, side and language, and reports the
 * edited values through onSubmit only when the confirm button is pressed. Each field lives in
 * local state seeded from the initial values. The hand, side and language pickers are Labeled rows
 * of Segment buttons. The caller owns busy and errorMessage, which lock the form and show a
 * failure below the pickers.
 */
package app.ralberel.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ralberel.R
import app.ralberel.data.model.Hand
import app.ralberel.data.model.Language
import app.ralberel.data.model.Side

/**
 * Profile-edit dialog for nickname, hand, side and language.
 *
 * The form is pre-filled with the given values; a missing hand or side falls back to
 * a default for the segmented pickers. Submit success is handled by the caller.
 */
@Composable
fun ProfileEditDialog(
  initialNickname: String,
  initialHand: Hand?,
  initialSide: Side?,
  initialLanguage: Language,
  nicknameLocked: Boolean,
  busy: Boolean,
  errorMessage: String?,
  onSubmit: (nickname: String, hand: Hand, side: Side, language: Language) -> Unit,
  onDismiss: () -> Unit,
) {
  // remember has no keys, so later changes to the initial values do not reset these fields while
  // the dialog stays composed.
  var nickname by remember { mutableStateOf(initialNickname) }
  var hand by remember { mutableStateOf(initialHand ?: Hand.R) }
  var side by remember { mutableStateOf(initialSide ?: Side.DRIVE) }
  var language by remember { mutableStateOf(initialLanguage) }
  // The dialog composes in its own window, which provides the activity's context again; each slot
  // gets the app's (localized) context back so the dialog keeps the player's language.
  val context = LocalContext.current

  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { CompositionLocalProvider(LocalContext provides context) {
      // The button is enabled only when nothing is in flight and the trimmed nickname has 3 to 30
      // characters. For example, "  ab " trims to length 2 and leaves it disabled. onSubmit still
      // receives the nickname as typed, untrimmed.
      Button(
        onClick = { onSubmit(nickname, hand, side, language) },
        enabled = !busy && nickname.trim().length in 3..30,
      ) { Text(stringResource(R.string.profile_edit_submit)) }
    } },
    dismissButton = { CompositionLocalProvider(LocalContext provides context) {
      TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.cancel))
      }
    } },
    title = { CompositionLocalProvider(LocalContext provides context) {
      Text(stringResource(R.string.profile_edit_title))
    } },
    text = { CompositionLocalProvider(LocalContext provides context) {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // take(30) truncates typed or pasted text, so a 35-character paste keeps its first 30
        // characters. A locked nickname cannot be edited but is still submitted unchanged.
        OutlinedTextField(
          value = nickname,
          onValueChange = { nickname = it.take(30) },
          label = { Text(stringResource(R.string.onboarding_nickname_label)) },
          modifier = Modifier.fillMaxWidth(),
          singleLine = true,
          enabled = !busy && !nicknameLocked,
          supportingText = {
            when {
              // A locked nickname replaces the usual hint with the locked explanation.
              nicknameLocked -> Text(stringResource(R.string.onboarding_nickname_locked))
              else -> Text(stringResource(R.string.onboarding_nickname_hint))
            }
          },
        )

        Labeled(stringResource(R.string.onboarding_hand_label)) {
          // Each pair forms a two-way choice: tapping a segment overwrites the state, and the
          // equality check picks which one renders as selected.
          Segment(this, stringResource(R.string.onboarding_hand_right), hand == Hand.R) { hand = Hand.R }
          Segment(this, stringResource(R.string.onboarding_hand_left),  hand == Hand.L) { hand = Hand.L }
        }

        Labeled(stringResource(R.string.onboarding_side_label)) {
          Segment(this, stringResource(R.string.onboarding_side_drive), side == Side.DRIVE) { side = Side.DRIVE }
          Segment(this, stringResource(R.string.onboarding_side_reves),  side == Side.REVES) { side = Side.REVES }
        }

        Labeled(stringResource(R.string.onboarding_language_label)) {
          Segment(this, stringResource(R.string.onboarding_language_english), language == Language.EN) { language = Language.EN }
          Segment(this, stringResource(R.string.onboarding_language_russian), language == Language.RU) { language = Language.RU }
        }

        // This only renders the caller's message; nothing here clears it when the user edits the
        // form.
        if (errorMessage != null) {
          Text(
            errorMessage,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
          )
        }
      }
    } },
  )
}

/**
 * Puts a caption above a full-width row and runs the segments inside that row's RowScope, so they
 * can share its width.
 */
@Composable
private fun Labeled(
  label: String,
  segments: @Composable RowScope.() -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Text(label, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      segments()
    }
  }
}

/**
 * Takes the RowScope as a parameter because weight is only available inside a row. with(scope)
 * brings it into reach for the modifier.
 */
@Composable
private fun Segment(
  scope: RowScope,
  label: String,
  selected: Boolean,
  onClick: () -> Unit,
) {
  // Both branches use the same weight of 1, so changing the selection swaps filled and outlined
  // styles without changing widths. Two segments each take half the row, less the 8 dp gap.
  if (selected) {
    Button(
      onClick = onClick,
      modifier = with(scope) { Modifier.weight(1f) },
    ) { Text(label) }
  } else {
    OutlinedButton(
      onClick = onClick,
      modifier = with(scope) { Modifier.weight(1f) },
    ) { Text(label) }
  }
}
