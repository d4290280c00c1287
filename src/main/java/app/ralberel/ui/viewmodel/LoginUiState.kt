/*
 * Immutable login screen state: progress flag, magic-link sent flag and error text.
 */
package app.ralberel.ui.viewmodel

data class LoginUiState(
    val busy: Boolean = false,
    val linkSent: Boolean = false,
    val errorMessage: String? = null
)
