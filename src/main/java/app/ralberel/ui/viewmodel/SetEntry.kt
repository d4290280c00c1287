package app.ralberel.ui.viewmodel

/** Один сет в форме ввода счёта (строки ввода). */
data class SetEntry(
    val gamesA: String = "",
    val gamesB: String = "",
    val tiebreakA: String = "",
    val tiebreakB: String = "",
)
