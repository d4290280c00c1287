package app.ralberel.ui.viewmodel

/**
 * Состояние регистрации. inviteRequired — флаг, что нужен инвайт-код.
 */
data class OnboardingUiState(
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val inviteRequired: Boolean = false,
)
