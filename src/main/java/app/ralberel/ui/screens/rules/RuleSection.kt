package app.ralberel.ui.screens.rules

import androidx.annotation.StringRes

/**
 * One rules section: its anchor, title and bullet items.
 */
internal data class RuleSection(
    val anchor: RulesAnchor,
    @StringRes val titleRes: Int,
    val items: List<String>,
)
