/*
 * Runs the login screen's two sign-in routes, an emailed magic link and Google ID-token sign-in,
 * and hands both to AuthRepository. Each route turns busy on and clears any old error in one
 * MutableStateFlow. It updates that flow again once the repository call finishes or fails. The UI
 * reads only the read-only uiState view. Both methods suspend, so the caller supplies the
 * coroutine scope.
 */
package app.ralberel.ui.viewmodel

import androidx.activity.ComponentActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.ViewModel
import app.ralberel.data.AuthRepository
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

private const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

class LoginViewModel(
    private val auth: AuthRepository
) : ViewModel() {

    /**
     * Every change goes through update with copy, so fields a step does not name keep their
     * earlier values.
     */
    private val _ui = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _ui.asStateFlow()

    suspend fun sendMagicLink(email: String) {
        _ui.update { it.copy(busy = true, errorMessage = null) }
        // Surrounding whitespace is trimmed before sending; any thrown error becomes errorMessage,
        // which stays null if the exception carries no message.
        runCatching { auth.sendMagicLink(email.trim()) }
            .onSuccess { _ui.update { s -> s.copy(busy = false, linkSent = true) } }
            .onFailure { e -> _ui.update { s -> s.copy(busy = false, errorMessage = e.message) } }
    }

    /**
     * Launches the Google sign-in flow through the Credential Manager and passes the
     * resulting ID token, together with the raw nonce, to the auth repository.
     */
    suspend fun signInWithGoogle(activity: ComponentActivity) {
        if (GOOGLE_WEB_CLIENT_ID.isBlank()) {
            _ui.update { it.copy(errorMessage = "Google sign-in is not configured yet.") }
            return
        }
        _ui.update { it.copy(busy = true, errorMessage = null) }

        // 32 random bytes, each printed as two hex digits, give a 64-character nonce; a byte of -1
        // prints as ff.
        val rawNonce = buildString {
            val bytes = SecureRandom().let { sr ->
                ByteArray(32).also { sr.nextBytes(it) }
            }
            bytes.forEach { append("%02x".format(it)) }
        }
        // Google receives the SHA-256 of the nonce; the raw value goes to the auth repository.
        val hashedNonce = MessageDigest.getInstance("SHA-256")
            .digest(rawNonce.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        // All Google accounts on the device are offered, not just ones used before, and the user
        // must pick one.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(GOOGLE_WEB_CLIENT_ID)
            .setNonce(hashedNonce)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

        try {
            val credentialManager = CredentialManager.create(activity)
            val result = credentialManager.getCredential(activity, request)
            val credential = result.credential

            // Only a Google ID token credential is accepted; anything else ends the flow with busy
            // cleared.
            if (credential !is CustomCredential ||
                credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                _ui.update { it.copy(busy = false, errorMessage = "Unexpected credential type") }
                return
            }

            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
            auth.signInWithGoogleIdToken(idToken, rawNonce)
            _ui.update { it.copy(busy = false) }
        } catch (e: Exception) {
            // Failures from the credential request, including the user dismissing the picker, and
            // from the repository call all end here.
            _ui.update { it.copy(busy = false, errorMessage = e.message) }
        }
    }
}
