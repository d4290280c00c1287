/*
 * Holds a chosen player's id, nickname and whether they are a guest.
 */
package app.ralberel.ui.components

data class PickedPlayer(val id: String, val nickname: String, val isGuest: Boolean)
