/*
 * Tests NewMatchViewModel directly rather than through the screen. Each test builds the view model
 * from the app's own auth and matches objects once the signed-in player has loaded. The tests then
 * check its per-set check, its whole-form validation, and how backend refusals from submit land in
 * uiState as BackendErrorKey values.
 */
package app.ralberel

import androidx.test.core.app.ApplicationProvider
import app.ralberel.data.AuthState
import app.ralberel.ui.components.PickedPlayer
import app.ralberel.ui.viewmodel.BackendErrorKey
import app.ralberel.ui.viewmodel.MatchFormatOption.BEST_OF_3
import app.ralberel.ui.viewmodel.MatchFormatOption.ONE_SET
import app.ralberel.ui.viewmodel.MatchFormatOption.PRO_SET
import app.ralberel.ui.viewmodel.MatchValidation
import app.ralberel.ui.viewmodel.NewMatchViewModel
import app.ralberel.ui.viewmodel.SetEntry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NewMatchViewModel's checks and its mapping of the backend's errors, as the screen uses them. */
@RunWith(RobolectricTestRunner::class)
class MatchRulesTest {
    /**
     * Created anew for each test, since JUnit makes a new instance of the class per test method.
     */
    private val me = Db.member()

    private fun viewModel(): NewMatchViewModel {
        // Launching and closing the app imports my session. The loop then polls, without the
        // Compose clock, until auth reaches Ready, and fails after 15 seconds.
        launchApp(me.account).close()
        val app = ApplicationProvider.getApplicationContext<App>()
        val end = System.currentTimeMillis() + 15_000
        while (app.auth.state.value !is AuthState.Ready) {
            check(System.currentTimeMillis() < end) { "the player did not load" }
            Thread.sleep(50)
        }
        return NewMatchViewModel(app.auth, app.matches)
    }

    /**
     * Builds a set from A's and B's games; tiebreak points stay blank unless given.
     */
    private fun set(a: String, b: String, ta: String = "", tb: String = "") = SetEntry(a, b, ta, tb)
    private fun registered(m: Member) = PickedPlayer(m.id, m.nickname, isGuest = false)
    private fun guest(id: String) = PickedPlayer(id, "guest", isGuest = true)

    @Test
    fun validateSetNeedsAFinishedSet() {
        val vm = viewModel()
        // Accepted sets: 6-4 and 5-7, 7-6 with a 7-5 tiebreak, 6-6 with a 3-7 tiebreak in a
        // one-set match, and pro sets ending 9-7 or 10-8.
        assertNull(vm.validateSet(set("6", "4"), BEST_OF_3))
        assertNull(vm.validateSet(set("7", "6", "7", "5"), BEST_OF_3))
        assertNull(vm.validateSet(set("6", "6", "3", "7"), ONE_SET))
        assertNull(vm.validateSet(set("9", "7"), PRO_SET))
        assertNull(vm.validateSet(set("5", "7"), BEST_OF_3))
        assertNull(vm.validateSet(set("10", "8"), PRO_SET))
        // Rejected as incomplete: 8-6, 7-3 and 5-3, a pro set at 12-6 or at only 6-4, and a blank
        // score.
        assertEquals("setIncomplete", vm.validateSet(set("8", "6"), BEST_OF_3))
        assertEquals("setIncomplete", vm.validateSet(set("7", "3"), ONE_SET))
        assertEquals("setIncomplete", vm.validateSet(set("12", "6"), PRO_SET))
        assertEquals("setIncomplete", vm.validateSet(set("5", "3"), BEST_OF_3))
        assertEquals("setIncomplete", vm.validateSet(set("6", "4"), PRO_SET))
        assertEquals("setIncomplete", vm.validateSet(set("", "4"), BEST_OF_3))
        // A 7-6 set needs tiebreak points, and a 7-6 tiebreak is itself refused.
        assertEquals("setNeedsTiebreak", vm.validateSet(set("7", "6"), BEST_OF_3))
        assertEquals("setTiebreakInvalid", vm.validateSet(set("7", "6", "7", "6"), BEST_OF_3))
    }

    @Test
    fun validateNeedsSlotsARegisteredOpponentAndAWinner() {
        val vm = viewModel()
        val (partner, opponent) = List(2) { Db.member() }
        val won = listOf(set("6", "3"), set("6", "4"))
        // A null partner slot gives FillSlots.
        assertEquals(MatchValidation.FillSlots, vm.validate(registered(partner), null, registered(opponent), BEST_OF_3, won))
        // Both opponents are guests, so team B has no registered player.
        assertEquals(MatchValidation.EachTeamNeedsRegistered,
            vm.validate(registered(partner), guest("g1"), guest("g2"), BEST_OF_3, won))
        // The index 1 points at the second set, 5-4, as the incomplete one.
        assertEquals(MatchValidation.SetIssue(1, "setIncomplete"),
            vm.validate(registered(partner), registered(opponent), guest("g"), BEST_OF_3, listOf(set("6", "3"), set("5", "4"))))
        val split = listOf(set("6", "3"), set("3", "6"))
        // With one set each, best of three asks for a deciding set, while a one-set match has no
        // winner.
        assertEquals(MatchValidation.TiedNeedDecider, vm.validate(registered(partner), registered(opponent), guest("g"), BEST_OF_3, split))
        assertEquals(MatchValidation.NoWinner, vm.validate(registered(partner), registered(opponent), guest("g"), ONE_SET, split))
        assertEquals(MatchValidation.Ok, vm.validate(registered(partner), registered(opponent), guest("g"), BEST_OF_3, won))
    }

    @Test
    fun backendErrorsAreMapped() {
        val vm = viewModel()
        val (partner, o1, o2) = List(3) { Db.member() }
        // A player in a newly created second club, passed in as a guest opponent to bring about
        // the cross-club error.
        val stranger = Db.sql(
            """with c as (insert into clubs (name, slug) values ('Other', :'slug') returning id)
               insert into players (nickname, club_id) select 'stranger', id from c returning id;""",
            "slug" to Db.unique("club"),
        )
        // Runs the suspend submit to completion and returns its Boolean result; the error key is
        // read from uiState afterwards.
        fun submit(vararg sets: SetEntry, opponent2: PickedPlayer = registered(o2)) = runBlocking {
            vm.submit(registered(partner), registered(o1), opponent2, BEST_OF_3, false, sets.toList())
        }
        // A split match is refused, and uiState carries NO_DECISIVE_WINNER.
        assertEquals(false, submit(set("6", "3"), set("3", "6")))
        assertEquals(BackendErrorKey.NO_DECISIVE_WINNER, vm.uiState.value.backendErrorKey)
        assertEquals(false, submit(set("6", "3"), set("6", "3"), opponent2 = guest(stranger)))
        assertEquals(BackendErrorKey.CROSS_CLUB, vm.uiState.value.backendErrorKey)
        // The first valid submit succeeds. The same lineup sent straight after is refused with
        // LINEUP_RATE_LIMIT.
        assertEquals(true, submit(set("6", "3"), set("6", "3")))
        assertEquals(false, submit(set("6", "3"), set("6", "3")))
        assertEquals(BackendErrorKey.LINEUP_RATE_LIMIT, vm.uiState.value.backendErrorKey)
    }
}
