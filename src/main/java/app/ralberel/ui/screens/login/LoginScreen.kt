package app.ralberel.ui.screens.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ralberel.App
import app.ralberel.R
import app.ralberel.ui.LocalActivityHost
import app.ralberel.ui.components.ScreenTitle
import app.ralberel.ui.viewmodel.LoginViewModel
import kotlinx.coroutines.launch

@Composable
fun LoginScreen() {
    val app = LocalContext.current.applicationContext as App
    val vm: LoginViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(app.auth) as T
    })
    val ui by vm.uiState.collectAsState()
    val activity = LocalActivityHost.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenTitle(stringResource(R.string.login_title))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.login_email_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = { scope.launch { vm.sendMagicLink(email) } },
            enabled = !ui.busy && email.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.login_send_link)) }
        if (ui.linkSent) Text(stringResource(R.string.login_link_sent), color = MaterialTheme.colorScheme.primary)
        OutlinedButton(
            onClick = { scope.launch { vm.signInWithGoogle(activity) } },
            enabled = !ui.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.login_google)) }
        ui.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
