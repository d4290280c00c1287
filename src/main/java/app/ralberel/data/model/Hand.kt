/*
 * Serializable hand choice; values serialize by their constant names L and R.
 */
package app.ralberel.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class Hand { L, R }
