package app.ralberel.ui

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.annotation.StringRes
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.navArgument
import app.ralberel.R
import app.ralberel.data.AuthRepository
import app.ralberel.data.AuthState
import app.ralberel.ui.components.RouteBackground
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.navigation.routeFromPath
import app.ralberel.ui.screens.americano.AmericanoDetailScreen
import app.ralberel.ui.screens.americano.AmericanoListScreen
import app.ralberel.ui.screens.americano.AmericanoNewScreen
import app.ralberel.ui.screens.home.HomeScreen
import app.ralberel.ui.screens.leaderboard.LeaderboardScreen
import app.ralberel.ui.screens.login.LoginScreen
import app.ralberel.ui.screens.matches.MatchDetailScreen
import app.ralberel.ui.screens.matches.MatchesScreen
import app.ralberel.ui.screens.matches.NewMatchScreen
import app.ralberel.ui.screens.onboarding.OnboardingScreen
import app.ralberel.ui.screens.profile.ProfileScreen
import app.ralberel.ui.screens.rules.RulesScreen

@Composable
fun RalbeRelApp(auth: AuthRepository) {
    val state by auth.state.collectAsStateWithLifecycle()

    // i18n: the whole tree reads UI strings off LocalContext, so override it
    // with a context locked to the signed-in player's language. Recomposes
    // when the player's language changes. Falls back to "ru" until a player
    // is available.
    val appLanguage = (state as? AuthState.Ready)?.player?.language?.name?.lowercase() ?: "ru"
    val baseContext = LocalContext.current
    // Resolve the hosting activity from the original context, before the
    // locale override below wraps it.
    val baseActivity = remember(baseContext) {
        // Fails fast at first composition rather than later when something needs the activity.
        checkNotNull(baseContext.findComponentActivity()) { "RalbeRelApp must be hosted by a ComponentActivity" }
    }
    val localizedContext = remember(baseContext, appLanguage) {
        // Copies the current configuration so only the locale differs; mutating the shared one
        // would change resources for the whole activity.
        val config = android.content.res.Configuration(baseContext.resources.configuration)
        config.setLocale(java.util.Locale(appLanguage))
        baseContext.createConfigurationContext(config)
    }
    // Derived from the localized context so LocalConfiguration reports the same locale as the
    // strings being read.
    val configuration = remember(localizedContext) { localizedContext.resources.configuration }

    CompositionLocalProvider(
        LocalContext provides localizedContext,
        LocalConfiguration provides configuration,
        LocalActivityHost provides baseActivity,
        // The overridden LocalContext (createConfigurationContext) is not the
        // Activity, so the result registry owner is provided explicitly.
        LocalActivityResultRegistryOwner provides baseActivity,
        // Text() in subtrees that don't color themselves picks up the
        // theme's onBackground color.
        LocalContentColor provides MaterialTheme.colorScheme.onBackground,
    ) {
        RalbeRelAppContent(state)
    }
}

@Composable
private fun RalbeRelAppContent(state: AuthState) {
    val nav = rememberNavController()
    val backStackEntry by nav.currentBackStackEntryAsState()
    // Null before the first destination is attached; routeFromPath receives that null, and the
    // bottom-bar check below compares against its result.
    val current = routeFromPath(backStackEntry?.destination?.route)
    val isDark = isSystemInDarkTheme()

    // Auth → routing. Re-runs whenever the auth state changes. popUpTo(0)
    // clears the back stack so "back" can't return to the previous screens.
    // Also keyed on the NavHost's first entry: navigating before the NavHost has set its graph
    // throws, so the state is applied once the start destination is there.
    LaunchedEffect(state, backStackEntry == null) {
        if (backStackEntry == null) return@LaunchedEffect
        // Checking the current route first keeps a repeated state from pushing the same screen
        // again and rebuilding it.
        val here = nav.currentDestination?.route
        when (state) {
            AuthState.Anonymous -> if (here != Route.Login.path) nav.navigate(Route.Login.path) {
                popUpTo(0) { inclusive = true }
            }
            is AuthState.NeedsOnboarding -> if (here != Route.Onboarding.path) nav.navigate(Route.Onboarding.path) {
                popUpTo(0) { inclusive = true }
            }
            is AuthState.Ready -> if (here == Route.Login.path || here == Route.Onboarding.path || here == null) {
                nav.navigate(Route.Matches.path) { popUpTo(0) { inclusive = true } }
            }
            AuthState.Loading -> Unit  // Loading: keep the current screen
        }
    }

    Box(Modifier.fillMaxSize()) {
        // Backdrop behind every screen, chosen by the current route.
        RouteBackground(route = current, dim = isDark)

        Scaffold(
            bottomBar = {
                if (state is AuthState.Ready && current !in setOf(Route.Login, Route.Onboarding)) {
                    BottomBar(currentPath = backStackEntry?.destination?.route) { target ->
                        nav.navigate(target.path) {
                            // Tab switches pop back to the graph's start destination (Matches) and
                            // keep it, so the stack never holds more than one tab on top of the
                            // start screen.
                            popUpTo(nav.graph.findStartDestination().id) { inclusive = false }
                            // Tapping the tab already on top does not push a second copy of it.
                            launchSingleTop = true
                        }
                    }
                }
            },
            // Transparent so the shared backdrop shows through on every route.
            containerColor = Color.Transparent,
        ) { inner ->
            // One NavHost for every route; the bottom bar is shown only for
            // signed-in users outside login and onboarding.
            NavHost(
                navController = nav,
                startDestination = Route.Matches.path,
                modifier = Modifier.fillMaxSize().padding(inner),
            ) {
                composable(Route.Home.path) { HomeScreen(nav) }
                composable(Route.Login.path) { LoginScreen() }
                // Onboarding gets the state directly because it needs the NeedsOnboarding payload,
                // which other screens read elsewhere.
                composable(Route.Onboarding.path) { OnboardingScreen(authState = state) }

                composable(Route.Matches.path) { MatchesScreen(nav) }
                composable(Route.NewMatch.path) { NewMatchScreen(nav) }
                composable(Route.Profile.path) { ProfileScreen(nav) }
                composable(Route.Leaderboard.path) { LeaderboardScreen(nav) }
                composable(
                    Route.Rules.path,
                    arguments = listOf(navArgument("anchor") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    }),
                ) { RulesScreen(nav) }
                composable(Route.MatchDetail.path) { MatchDetailScreen(nav, it.arguments?.getString("id").orEmpty()) }
                composable(Route.AmericanoList.path) { AmericanoListScreen(nav) }
                composable(Route.AmericanoNew.path) { AmericanoNewScreen(nav) }
                composable(Route.AmericanoDetail.path) { AmericanoDetailScreen(nav, it.arguments?.getString("id").orEmpty()) }
            }
        }
    }
}

@Composable
private fun BottomBar(currentPath: String?, onNavigate: (Route) -> Unit) {
    // Declared inside the composable, so the tab list is rebuilt on every recomposition of the
    // bar.
    class Tab(val route: Route, @StringRes val label: Int, val icon: ImageVector)

    val tabs = listOf(
        Tab(Route.Matches, R.string.nav_matches, Icons.Filled.SportsTennis),
        Tab(Route.AmericanoList, R.string.nav_americano, Icons.Filled.Group),
        Tab(Route.Leaderboard, R.string.nav_leaderboard, Icons.Filled.EmojiEvents),
        Tab(Route.Profile, R.string.nav_profile, Icons.Filled.Person),
    )
    // Unspecified container color lets the route backdrop show behind the bar too.
    NavigationBar(containerColor = Color.Unspecified) {
        tabs.forEach { tab ->
            val selected = currentPath?.let { p ->
                when (tab.route) {
                    // Covers every "americano..." route
                    Route.AmericanoList -> p.startsWith("americano")
                    // Covers "matches" and every "match..." route
                    Route.Matches -> p == "matches" || p.startsWith("match")
                    // exact path match
                    else -> p == tab.route.path
                }
            } ?: false
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(tab.route) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(stringResource(tab.label)) },
            )
        }
    }
}
