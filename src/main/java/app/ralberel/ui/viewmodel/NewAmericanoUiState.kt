/*
 * Holds the submit progress flag, the created session id and the last error.
 */
package app.ralberel.ui.viewmodel

data class NewAmericanoUiState(
    val submitting: Boolean = false,
    val createdSessionId: String? = null,
    val errorMessage: String? = null,
)
