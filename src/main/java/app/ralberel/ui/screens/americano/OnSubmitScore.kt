package app.ralberel.ui.screens.americano

import androidx.compose.runtime.MutableState

import app.ralberel.data.model.AmericanoRound
import app.ralberel.ui.viewmodel.AmericanoDetailViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Submits the score of a round and closes the editor once it was saved.
internal fun onSubmitScore(
    scope: CoroutineScope,
    viewModel: AmericanoDetailViewModel,
    round: AmericanoRound,
    editingRound: MutableState<AmericanoRound?>,
): (Int, Int) -> Unit = { a, b ->
    scope.launch {
        // The editor stays open when saving fails, so the entered score can be retried.
        if (viewModel.submitScore(round.id, a, b)) {
            // Clearing the round being edited closes the score editor.
            editingRound.value = null
        }
    }
}
