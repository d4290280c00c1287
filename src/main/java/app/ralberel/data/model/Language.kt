/*
 * Serializable language choice, written as the lowercase codes ru and en.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Language {
    @SerialName("ru") RU, @SerialName("en") EN
}
