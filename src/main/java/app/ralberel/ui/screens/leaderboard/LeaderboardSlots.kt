/*
 * Holds two composable slot lambdas, stored as values so callers can pass them straight into
 * content parameters.
 */
package app.ralberel.ui.screens.leaderboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ralberel.R

object LeaderboardSlots {
    /**
     * The content description comes from a string resource, so accessibility services can announce
     * the icon.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            stringResource(R.string.common_refresh))
    }

    /**
     * The RowScope receiver lets this lambda fill row-scoped slots, such as a Material3 button's
     * content.
     */
    internal val rulesLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.rules_link_short),
            style = MaterialTheme.typography.bodySmall)
    }
}
