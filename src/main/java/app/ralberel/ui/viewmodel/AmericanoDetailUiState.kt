package app.ralberel.ui.viewmodel

import app.ralberel.data.model.AmericanoRound
import app.ralberel.data.model.AmericanoSession
import app.ralberel.data.model.AmericanoStanding

/** Estado de la pantalla del Americano (cronograma + clasificación). */
data class AmericanoDetailUiState(
    val loading: Boolean = true,
    val session: AmericanoSession? = null,
    val rounds: List<AmericanoRound> = emptyList(),
    val standings: List<AmericanoStanding> = emptyList(),
    val currentPlayerId: String? = null,
    val abandonBusy: Boolean = false,
    val errorMessage: String? = null,
)
