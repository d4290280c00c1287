/*
 * Drives the registration screen. submit sets the state to busy and calls registerPlayer on the
 * repository. It then turns the result or any thrown error into a new OnboardingUiState, which the
 * UI reads through uiState. Errors are mapped to messages by matching substrings of the exception
 * text. signOut goes straight to the repository.
 */
package app.ralberel.ui.viewmodel

import androidx.lifecycle.ViewModel

import app.ralberel.data.AuthRepository
import app.ralberel.data.model.Hand
import app.ralberel.data.model.Language
import app.ralberel.data.model.Side

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OnboardingViewModel(
    private val auth: AuthRepository,
) : ViewModel() {

    private val _ui = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _ui.asStateFlow()

    suspend fun submit(
        nickname: String,
        hand: Hand,
        side: Side,
        language: Language,
        inviteCode: String,
    ) {
        // Clearing errorMessage here hides the last attempt's error while the new request runs.
        _ui.update { it.copy(busy = true, errorMessage = null) }
        val result = runCatching {
            auth.registerPlayer(
                nickname = nickname,
                hand = hand,
                side = side,
                language = language,
                inviteCode = inviteCode,
            )
        }
        result.fold(
            onSuccess = { _ui.update { it.copy(busy = false) } },
            // Ошибка бэка → понятное сообщение; флаг инвайта только включается, не сбрасывается.
            onFailure = { e ->
                val msg = e.message ?: ""
                val message: String
                val inviteNeeded: Boolean
                when {
                    // Лимит регистраций превышен — показываем читаемое RU-сообщение, инвайт не нужен.
                    msg.contains("register_rate_limit") -> {
                        // The branches are checked in order and the first match wins. This branch
                        // is the only case-sensitive one, so "REGISTER_RATE_LIMIT" falls through.
                        // A text containing both "invite" and "duplicate" gets the invite message.
                        message = "Превышен лимит регистраций, попробуйте через час"
                        inviteNeeded = false
                    }
                    msg.contains("invite", ignoreCase = true) -> {
                        message = "Введите действующий инвайт-код"
                        inviteNeeded = true
                    }
                    msg.contains("duplicate", ignoreCase = true) || msg.contains("unique", ignoreCase = true) -> {
                        message = "Этот никнейм уже занят"
                        inviteNeeded = false
                    }
                    // Неверный формат ника → читаемое RU-сообщение.
                    msg.contains("nickname_format", ignoreCase = true) -> {
                        // The 3-30 range appears only in this text. This method does not check the
                        // nickname length.
                        message = "Имя должно быть 3-30 символов"
                        inviteNeeded = false
                    }
                    else -> {
                        // An exception with no message becomes "" in msg and matches no branch
                        // above, so "Ошибка" is shown. Any other unmatched text is shown as is.
                        message = e.message ?: "Ошибка"
                        inviteNeeded = false
                    }
                }
                _ui.update { it.copy(busy = false, errorMessage = message, inviteRequired = it.inviteRequired || inviteNeeded) }
            },
        )
    }

    suspend fun signOut() {
        auth.signOut()
    }
}
