/*
 * A plain enum of four constants, with no fields or methods.
 */
package app.ralberel.ui.viewmodel

/** Famille d'erreur backend. */
enum class BackendErrorKey {
    LINEUP_RATE_LIMIT,
    NO_DECISIVE_WINNER,
    CROSS_CLUB,
    RAW,
}
