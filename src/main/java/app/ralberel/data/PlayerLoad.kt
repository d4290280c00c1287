package app.ralberel.data

import app.ralberel.data.model.Player

/** Result of loading a single player: found, missing, or unknown. */
internal sealed interface PlayerLoad {
    /**
     * Only this case carries a Player; the other two hold no data.
     */
    data class Some(val player: Player) : PlayerLoad
    data object Missing : PlayerLoad
    data object Unknown : PlayerLoad
}
