/*
 * Renders the home destination as a ComingSoon placeholder titled Home.
 */
package app.ralberel.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import app.ralberel.ui.screens.ComingSoon

@Composable
fun HomeScreen(navController: NavHostController) {
    ComingSoon("Home")
}
