/*
 * Serializable club record; logoUrl reads from logo_url and defaults to null when absent.
 */
package app.ralberel.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Club(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("logo_url") val logoUrl: String? = null,
)
