/*
 * Checks navigation: an anchored rules link, the bottom tabs and routeFromPath. With native
 * graphics the screenshot holds real pixels. Each tab's top-left pixel is compared with the
 * route's background image blended under the scrim, which expected computes and near compares
 * within a tolerance. The last test maps every route pattern, plus null and an unknown path, to
 * its Route.
 */
package app.ralberel

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.ralberel.ui.navigation.Route
import app.ralberel.ui.navigation.routeFromPath
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesNavigationTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun anchoredLinkOpensRulesAtItsSection() {
        launchApp(Db.member().account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            compose.onNodeWithText("Профиль").performClick()
            compose.waitForText("Редактировать")
            // The rules link on the profile must open the rules already scrolled to the section
            // that holds the invite validity text.
            compose.onNodeWithText("Правила").performScrollTo().performClick()
            compose.waitForText("Инвайт действует 7 дней")
            // Scrolled to the section: the title above it is out of view.
            compose.onNodeWithText("Правила").assertDoesNotExist()
        }
    }

    /** The top-left pixel: the route's background under the light scrim (0xA6FFFFFF). */
    private fun backgroundShown() = compose.onRoot().captureToImage().asAndroidBitmap().getPixel(2, 2)

    private fun expected(route: Route): Int {
        val app = ApplicationProvider.getApplicationContext<App>()
        val image = BitmapFactory.decodeResource(app.resources, route.background).getPixel(0, 0)
        // This blends white at 0xA6 over one channel, with weights 0x59 + 0xA6 = 0xFF and +127
        // rounding the division. For example, a black channel gives (0 + 42330 + 127) / 255 = 166,
        // and a white one gives 255.
        fun blend(shift: Int) = ((image shr shift and 0xFF) * 0x59 + 0xFF * 0xA6 + 127) / 0xFF
        // The result is made opaque, as a captured screen pixel is.
        return (0xFF shl 24) or (blend(16) shl 16) or (blend(8) shl 8) or blend(0)
    }

    /**
     * Compares red, green and blue at shifts 16, 8 and 0 within 2 each, ignoring alpha. For
     * example, 0xFFA6A6A6 against 0xFFA8A5A6 passes with differences of 2, 1 and 0.
     */
    private fun near(expected: Int, actual: Int) = (0..16 step 8).all { shift ->
        kotlin.math.abs((expected shr shift and 0xFF) - (actual shr shift and 0xFF)) <= 2
    }

    @Test
    fun tabsSwitchScreensEachOverItsBackground() {
        launchApp(Db.member().account).use {
            compose.waitForText("ПОДТВЕРЖДЁННЫЕ")
            // Matches comes last, so the loop also checks coming back to the starting tab after
            // the others.
            for ((tab, route, title) in listOf(
                Triple("Рейтинг", Route.Leaderboard, "Рейтинг клуба"),
                Triple("Американо", Route.AmericanoList, "Сессий пока нет"),
                Triple("Профиль", Route.Profile, "Редактировать"),
                Triple("Матчи", Route.Matches, "ПОДТВЕРЖДЁННЫЕ"),
            )) {
                compose.onNodeWithText(tab).performClick()
                compose.waitForText(title)
                val shown = backgroundShown()
                assert(near(expected(route), shown)) { "$route: ${Integer.toHexString(shown)}" }
            }
        }
    }

    @Test
    fun routeFromPathMatchesEveryRoute() {
        // Both templated paths and a concrete one, match/42, must resolve. Null and an unknown
        // path fall back to Home.
        val cases = mapOf(
            null to Route.Home, "login" to Route.Login, "onboarding" to Route.Onboarding, "matches" to Route.Matches,
            "matches/new" to Route.NewMatch, "match/{id}" to Route.MatchDetail, "match/42" to Route.MatchDetail,
            "profile" to Route.Profile, "leaderboard" to Route.Leaderboard, "americano" to Route.AmericanoList,
            "americano/new" to Route.AmericanoNew, "americano/{id}" to Route.AmericanoDetail,
            "rules?anchor={anchor}" to Route.Rules, "rules" to Route.Rules, "elsewhere" to Route.Home,
        )
        // The path doubles as the assertion message, so a failure names its case.
        cases.forEach { (path, route) -> assertEquals(path, route, routeFromPath(path)) }
    }
}
