package app.ralberel

import android.app.Application
import app.ralberel.data.AmericanoRepository
import app.ralberel.data.AuthRepository
import app.ralberel.data.ClubsRepository
import app.ralberel.data.LeaderboardRepository
import app.ralberel.data.MatchesRepository
import app.ralberel.data.PlayersRepository
import app.ralberel.data.ProfileRepository
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage

/**
 * Holds the one backend client and the repositories the screens read. Created lazily, after
 * androidx.startup has given the auth session store its context.
 */
class App : Application() {

    val client: SupabaseClient by lazy {
        createSupabaseClient(getString(R.string.supabase_url), getString(R.string.supabase_key)) {
            install(Auth) {
                // The email sign-in link redirects to this deep link (see the manifest).
                scheme = getString(R.string.auth_scheme)
                host = getString(R.string.auth_host)
            }
            install(Postgrest)
            install(Storage)
        }
    }

    val auth by lazy { AuthRepository(client) }
    val matches by lazy { MatchesRepository(client) }
    val americano by lazy { AmericanoRepository(client) }
    val players by lazy { PlayersRepository(client) }
    val profile by lazy { ProfileRepository(client) }
    val clubs by lazy { ClubsRepository(client) }
    val leaderboard by lazy { LeaderboardRepository(client) }
}
