/*
 * Defines each navigation destination as a singleton that pairs its route pattern with a
 * background drawable, and routes with placeholders also build concrete paths for navigation
 * calls.
 */
package app.ralberel.ui.navigation

import androidx.annotation.DrawableRes
import app.ralberel.R

/**
 * path is the registered pattern, with {id} or {anchor} placeholders where arguments apply, and
 * background is a drawable resource id.
 */
sealed class Route(val path: String, @DrawableRes val background: Int) {
    data object Home : Route("home", R.drawable.bg_home)
    data object Profile : Route("profile", R.drawable.bg_profile)
    data object Matches : Route("matches", R.drawable.bg_matches)
    data object Leaderboard : Route("leaderboard", R.drawable.bg_leaderboard)
    data object AmericanoList : Route("americano", R.drawable.bg_home)
    data object AmericanoNew : Route("americano/new", R.drawable.bg_matches_new)
    data object AmericanoDetail : Route("americano/{id}", R.drawable.bg_matches_detail) {
        fun pathFor(id: String) = "americano/${id}"
    }
    data object Rules : Route("rules?anchor={anchor}", R.drawable.bg_home) {
        fun pathFor(anchor: String? = null): String {
            // A null or blank anchor yields plain "rules" with no query, so pathFor("  ") returns
            // "rules".
            if (anchor.isNullOrBlank()) return "rules"
            return "rules?anchor=$anchor"
        }
    }
    data object Onboarding : Route("onboarding", R.drawable.bg_onboarding)
    data object Login : Route("login", R.drawable.bg_login)
    data object NewMatch : Route("matches/new", R.drawable.bg_matches_new)
    data object MatchDetail : Route("match/{id}", R.drawable.bg_matches_detail) {
        fun pathFor(id: String) = "match/${id}"
    }
}
