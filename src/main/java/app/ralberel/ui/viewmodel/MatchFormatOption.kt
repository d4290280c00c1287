package app.ralberel.ui.viewmodel

/**
 * The match format a creator picks: best-of-3, pro set or one set.
 * [token] is the format's string form.
 */
enum class MatchFormatOption(val token: String) {
    /**
     * Each token is a lowercase snake_case string, separate from the constant name.
     */
    BEST_OF_3("best_of_3"),
    PRO_SET("pro_set"),
    ONE_SET("one_set"),
}
