package app.ralberel.data

import app.ralberel.data.model.Player

/**
 * Authentication state of the app.
 *
 * - `Anonymous` — not signed in.
 * - `Loading` — startup state, before the auth state is known.
 * - `NeedsOnboarding` — signed in, but without a player profile yet.
 * - `Ready` — signed in with a player profile.
 */
sealed interface AuthState {
    data object Loading : AuthState
    data object Anonymous : AuthState
    /**
     * Carries the email and id needed to create the missing player profile.
     */
    data class NeedsOnboarding(val userEmail: String, val userId: String) : AuthState
    /**
     * Holds the signed-in user's player profile.
     */
    data class Ready(val player: Player) : AuthState
}
