package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Preferred court side, stored as "drive" or "reves". */
@Serializable
enum class Side {
    @SerialName("drive") DRIVE,
    @SerialName("reves") REVES,
}
