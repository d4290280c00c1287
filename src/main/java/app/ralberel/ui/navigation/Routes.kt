/*
 * Maps a concrete path back to its Route, falling back to Home for null or unrecognised paths.
 */
package app.ralberel.ui.navigation

fun routeFromPath(path: String?): Route = when {
    path == null -> Route.Home
    // Excludes "americano/new" so it reaches AmericanoNew below, while "americano/7" maps to
    // AmericanoDetail.
    path.startsWith("americano/") && path != Route.AmericanoNew.path -> Route.AmericanoDetail
    path.startsWith("match/") && path != "matches/new" -> Route.MatchDetail
    else -> when (path) {
        Route.Login.path -> Route.Login
        Route.Onboarding.path -> Route.Onboarding
        Route.Matches.path -> Route.Matches
        Route.NewMatch.path -> Route.NewMatch
        Route.Profile.path -> Route.Profile
        Route.Leaderboard.path -> Route.Leaderboard
        // Matches only the literal pattern, so concrete paths such as "rules?anchor=x" fall
        // through to the prefix check.
        Route.Rules.path -> Route.Rules
        Route.AmericanoList.path -> Route.AmericanoList
        Route.AmericanoNew.path -> Route.AmericanoNew
        // Rules paths may carry an anchor query
        else -> if (path.startsWith("rules")) Route.Rules else Route.Home
    }
}
