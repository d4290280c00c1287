/*
 * A suspending extension that forwards to confirm() and returns its result.
 */
package app.ralberel.ui.screens.matches

import app.ralberel.ui.viewmodel.MatchDetailViewModel

suspend fun MatchDetailViewModel.confirmMatch() = confirm()
