/*
 * Holds a composable slot that draws the rules screen headline inside a lazy list item.
 */
package app.ralberel.ui.screens.rules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ralberel.R
import app.ralberel.ui.components.ScreenTitle

object RulesSlots {
    @JvmField
    val title: @Composable LazyItemScope.() -> Unit = {
        ScreenTitle(
            text = stringResource(R.string.rules_title),
            style = MaterialTheme.typography.headlineLarge
        )
    }
}
