/*
 * Renders the red confirm button of the abandon dialog. The caller owns the dialog flag and the UI
 * state. The button reads abandonBusy to disable itself while a request is running, and it writes
 * the flag to close the dialog.
 */
package app.ralberel.ui.screens.americano

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import app.ralberel.ui.viewmodel.AmericanoDetailUiState
import app.ralberel.ui.viewmodel.AmericanoDetailViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirm button of the abandon dialog: abandons the tournament and leaves the screen on success.
@Composable
internal fun AbandonConfirmButton(
    scope: CoroutineScope,
    viewModel: AmericanoDetailViewModel,
    navController: NavHostController,
    confirmAbandon: MutableState<Boolean>,
    state: State<AmericanoDetailUiState>,
) {
    Button(
        onClick = {
            scope.launch {
                // The Boolean result of abandon alone decides whether to navigate away.
                val confirmed = viewModel.abandon()
                // The dialog closes whether or not abandon succeeded, so a failure leaves the user
                // on the detail screen.
                confirmAbandon.value = false
                // Only a successful abandon pops this screen off the back stack.
                if (confirmed) navController.popBackStack()
            }
        },
        enabled = !state.value.abandonBusy,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
    ) { Text("Abandon") }
}
