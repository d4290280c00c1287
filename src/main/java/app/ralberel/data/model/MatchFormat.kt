/*
 * Lists three match formats; JSON encodes each by its @SerialName string, not its constant name.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MatchFormat {
    @SerialName("best_of_3") BEST_OF_3,
    @SerialName("pro_set") PRO_SET,
    @SerialName("one_set") ONE_SET
}
