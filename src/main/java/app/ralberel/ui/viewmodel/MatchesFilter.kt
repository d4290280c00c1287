package app.ralberel.ui.viewmodel

/** Matches-list filter — only the viewer's matches, or all matches. */
enum class MatchesFilter { MINE, ALL }
