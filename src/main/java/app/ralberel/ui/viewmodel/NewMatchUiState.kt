package app.ralberel.ui.viewmodel

data class NewMatchUiState(
    val submitting: Boolean = false,
    val createdMatchId: String? = null,
    /** Category of the last backend error. */
    val backendErrorKey: BackendErrorKey? = null,
    /** Raw backend message of the last error, if it had one. */
    val backendErrorRaw: String? = null,
)
