package app.ralberel

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.ralberel.stubs.Host
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** An account of the backend stand-in with a live session. */
data class Account(val userId: String, val email: String, val accessToken: String, val refreshToken: String)

data class Member(val account: Account, val id: String, val nickname: String)

/** Test data written straight into the backend stand-in's database (see stubs/backend/start.sh). */
object Db {
    fun sql(sql: String, vararg vars: Pair<String, String>): String {
        val cmd = listOf("psql", "-h", "/tmp/ralberel", "-p", "54320", "-U", "postgres", "-d", "ralberel",
            "-qAt", "-v", "ON_ERROR_STOP=1") + vars.flatMap { listOf("-v", "${it.first}=${it.second}") }
        val process = ProcessBuilder(cmd).redirectErrorStream(true).start()
        process.outputStream.use { it.write(sql.toByteArray()) }
        val out = process.inputStream.bufferedReader().readText().trim()
        check(process.waitFor() == 0) { out }
        return out
    }

    /** Runs [block] while signed-in callers may not read [table], as when the backend fails them. */
    fun <T> unreadable(table: String, block: () -> T): T {
        sql("revoke select on :\"t\" from authenticated;", "t" to table)
        try { return block() } finally { sql("grant select on :\"t\" to authenticated;", "t" to table) }
    }

    fun unique(prefix: String) = prefix + UUID.randomUUID().toString().take(6)

    fun account(email: String = unique("u") + "@example.com"): Account {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val id = sql(
            """with u as (insert into auth.users (email) values (:'email') returning id)
               insert into auth.sessions (access_token, refresh_token, user_id) select :'access', :'refresh', id from u
               returning user_id;""",
            "email" to email, "access" to access, "refresh" to refresh,
        )
        return Account(id, email, access, refresh)
    }

    /** Runs [sql] as [account] signs in to the backend (what auth.uid() gives its functions). */
    fun asUser(account: Account, sql: String, vararg vars: Pair<String, String>): String =
        sql("set request.jwt.claim.sub = :'uid';\n$sql", "uid" to account.userId, *vars)

    /** A registered player with a signed-in account. */
    fun member(language: String = "ru", rating: Int = 1000): Member {
        val account = account()
        val nickname = unique("p")
        return Member(account, player(account, nickname, language, rating), nickname)
    }

    /** A match [by] submits through submit_match (won 6-3 6-4 by team A); returns its id. */
    fun match(by: Member, a1: String, a2: String, b1: String, b2: String,
              sets: String = """[{"games_a":6,"games_b":3},{"games_a":6,"games_b":4}]"""): String =
        asUser(by.account, "select submit_match(:'a1', :'a2', :'b1', :'b2', 'best_of_3', false, :'sets');",
            "a1" to a1, "a2" to a2, "b1" to b1, "b2" to b2, "sets" to sets)

    fun confirm(by: Member, match: String) = asUser(by.account, "select confirm_match(:'m');", "m" to match)

    /** An americano session [by] creates for [players] in that seat order; returns its id. */
    fun americano(by: Member, players: List<Member>, name: String, points: Int = 24): String = asUser(by.account,
        "select create_americano_session(string_to_array(:'ids', ',')::uuid[], :'points'::int, :'name', false);",
        "ids" to players.joinToString(",") { it.id }, "points" to points.toString(), "name" to name)

    /** A player of the seeded club; a guest when [account] is null. Returns the player id. */
    fun player(account: Account?, nickname: String = unique("p"), language: String = "ru", rating: Int = 1000): String = sql(
        """insert into players (user_id, nickname, language, rating, club_id)
           values (nullif(:'user', '')::uuid, :'nick', :'lang', :'rating'::int, (select id from clubs order by created_at limit 1))
           returning id;""",
        "user" to (account?.userId ?: ""), "nick" to nickname, "lang" to language, "rating" to rating.toString(),
    )
}

/** Starts the app as the host does, signed in as [account] when given. */
fun launchApp(account: Account? = null, googleAccount: String? = null): ActivityScenario<MainActivity> {
    Host.prepare(googleAccount)
    if (account != null) {
        val app = ApplicationProvider.getApplicationContext<App>()
        runBlocking {
            app.client.auth.importSession(UserSession(
                accessToken = account.accessToken, refreshToken = account.refreshToken, expiresIn = 3600,
                tokenType = "bearer", user = UserInfo(aud = "authenticated", id = account.userId, email = account.email),
            ))
        }
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Waits, letting the backend calls finish in real time, until [done]. */
fun ComposeTestRule.await(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "$what did not happen: " + onAllNodes(isRoot()).onFirst().printToString() }
        Thread.sleep(50)
        mainClock.advanceTimeBy(50)
    }
}

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher) =
    await(matcher.description) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String) = waitFor(hasText(text, substring = true))

fun ComposeTestRule.waitUntilGone(text: String) =
    await("$text gone") { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
