/*
 * A suspending extension that forwards to delete(), so callers need a coroutine.
 */
package app.ralberel.ui.screens.matches

import app.ralberel.ui.viewmodel.MatchDetailViewModel

suspend fun MatchDetailViewModel.deleteMatch() = delete()
