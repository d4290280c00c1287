package app.ralberel.ui.screens.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ralberel.App
import app.ralberel.R
import app.ralberel.data.AuthState
import app.ralberel.data.model.Hand
import app.ralberel.data.model.Language
import app.ralberel.data.model.Side
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.viewmodel.OnboardingViewModel
import kotlinx.coroutines.launch

/** Creates the signed-in account's player; the invite field shows once the server asks for one. */
@Composable
fun OnboardingScreen(authState: AuthState) {
    val app = LocalContext.current.applicationContext as App
    val vm: OnboardingViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = OnboardingViewModel(app.auth) as T
    })
    val ui by vm.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    var nickname by remember { mutableStateOf("") }
    var hand by remember { mutableStateOf(Hand.R) }
    var side by remember { mutableStateOf(Side.DRIVE) }
    var language by remember { mutableStateOf(Language.RU) }
    var invite by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle(stringResource(R.string.onboarding_title))
        (authState as? AuthState.NeedsOnboarding)?.let { Text(it.userEmail, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        OutlinedTextField(
            value = nickname,
            onValueChange = { nickname = it.take(30) },
            label = { Text(stringResource(R.string.onboarding_nickname_label)) },
            supportingText = { Text(stringResource(R.string.onboarding_nickname_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Choice(stringResource(R.string.onboarding_hand_label), listOf(
            Hand.R to stringResource(R.string.onboarding_hand_right),
            Hand.L to stringResource(R.string.onboarding_hand_left),
        ), hand) { hand = it }
        Choice(stringResource(R.string.onboarding_side_label), listOf(
            Side.DRIVE to stringResource(R.string.onboarding_side_drive),
            Side.REVES to stringResource(R.string.onboarding_side_reves),
        ), side) { side = it }
        Choice(stringResource(R.string.onboarding_language_label), listOf(
            Language.RU to stringResource(R.string.onboarding_language_russian),
            Language.EN to stringResource(R.string.onboarding_language_english),
        ), language) { language = it }
        if (ui.inviteRequired) {
            OutlinedTextField(
                value = invite,
                onValueChange = { invite = it },
                label = { Text(stringResource(R.string.onboarding_invite_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        ui.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = { scope.launch { vm.submit(nickname, hand, side, language, invite) } },
            enabled = !ui.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.onboarding_submit)) }
        TextButton(onClick = { scope.launch { runCatching { vm.signOut() } } }) { Text(stringResource(R.string.sign_out)) }
    }
}

@Composable
private fun <T> Choice(label: String, options: List<Pair<T, String>>, value: T, onChange: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelLarge)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (option, text) ->
            if (option == value) Button(onClick = {}, modifier = Modifier.weight(1f)) { Text(text) }
            else OutlinedButton(onClick = { onChange(option) }, modifier = Modifier.weight(1f)) { Text(text) }
        }
    }
}
