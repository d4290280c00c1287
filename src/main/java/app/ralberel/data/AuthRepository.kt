package app.ralberel.data

import android.content.Intent
import app.ralberel.data.model.Hand
import app.ralberel.data.model.Language
import app.ralberel.data.model.Player
import app.ralberel.data.model.Side
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.handleDeeplinks
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Auth plus the signed-in account's player row. The UI observes [state].
 */
class AuthRepository(private val client: SupabaseClient) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope that state and the
     * session collector run in.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private val playerLoad = MutableStateFlow<PlayerLoad>(PlayerLoad.Unknown)

    /**
     * Combines the session status with what is known about the player row:
     * a signed-in account without a player row needs onboarding.
     */
    val state: StateFlow<AuthState> =
        client.auth.sessionStatus.combine(playerLoad) { status, load ->
            when (status) {
                is SessionStatus.Initializing -> AuthState.Loading
                is SessionStatus.Authenticated -> when (load) {
                    // Unknown also persists while a failed load is tried again, so state stays
                    // Loading until the player row loads.
                    PlayerLoad.Unknown -> AuthState.Loading
                    PlayerLoad.Missing -> AuthState.NeedsOnboarding(
                        status.session.user?.email.orEmpty(),
                        status.session.user?.id.orEmpty(),
                    )
                    is PlayerLoad.Some -> AuthState.Ready(load.player)
                }
                is SessionStatus.RefreshFailure, is SessionStatus.NotAuthenticated -> AuthState.Anonymous
            }
        }.stateIn(scope, SharingStarted.Eagerly, AuthState.Loading)

    init {
        // Load (or clear) the player whenever the session changes; the same account's player
        // stays loaded meanwhile (a token refresh). A failed load is tried again until it
        // succeeds or the session changes.
        scope.launch {
            client.auth.sessionStatus.collectLatest { status ->
                val userId = (status as? SessionStatus.Authenticated)?.session?.user?.id
                if (userId == null || (playerLoad.value as? PlayerLoad.Some)?.player?.userId != userId) {
                    playerLoad.value = PlayerLoad.Unknown
                }
                if (status is SessionStatus.Authenticated) while (runCatching { refreshPlayer() }.isFailure) delay(3_000)
            }
        }
    }

    /** Start an email sign-in for [email]: the server mails a one-time link. */
    suspend fun sendMagicLink(email: String) {
        client.auth.signInWith(OTP) { this.email = email }
    }

    /**
     * Exchange a Google ID token for a Supabase session.
     */
    suspend fun signInWithGoogleIdToken(idToken: String, nonce: String? = null) {
        client.auth.signInWith(IDToken) {
            this.idToken = idToken
            this.provider = Google
            this.nonce = nonce
        }
    }

    /** Deep-link handling (magic-link redirect, the initial launch Intent). */
    fun handleIntent(intent: Intent) {
        client.handleDeeplinks(intent)
    }

    suspend fun signOut() {
        client.auth.signOut()
        // The session collector also resets to Unknown when the status changes; setting it here
        // covers the window before that emission.
        playerLoad.value = PlayerLoad.Unknown
    }

    /**
     * Edit the signed-in player's own profile: nickname, hand, preferred
     * side and language. Without a loaded player this is a no-op. Any error
     * propagates and nothing local is mutated; on success the player is
     * reloaded, so the change lands on [state].
     */
    suspend fun updateProfile(
        nickname: String,
        hand: Hand,
        side: Side,
        language: Language,
    ) {
        val loaded = playerLoad.value as? PlayerLoad.Some ?: return // no player: no-op
        val playerId = loaded.player.id
        client.from("players").update(
            mapOf(
                "nickname" to nickname.trim(),
                "hand" to if (hand == Hand.L) "L" else "R",
                "preferred_side" to if (side == Side.DRIVE) "drive" else "reves",
                "language" to if (language == Language.RU) "ru" else "en",
            ),
        ) { filter { eq("id", playerId) } }
        // Reload from the server rather than patching locally, so state reflects what the row now
        // holds.
        refreshPlayer()
    }

    /** Reload the signed-in account's player row. */
    suspend fun refreshPlayer() {
        val accountId = client.auth.currentUserOrNull()?.id
        // Without a signed-in user there is nothing to load; Unknown rather than Missing keeps
        // onboarding from being requested.
        if (accountId == null) {
            playerLoad.value = PlayerLoad.Unknown
            return
        }
        val players = client.from("players").select(
            Columns.list(
                "id", "user_id", "nickname", "hand", "preferred_side", "language",
                "rating", "rated_match_count", "avatar_url", "club_id", "is_admin",
            ),
        ) {
            filter { eq("user_id", accountId) }
            // Only the first matching row is ever used.
            limit(1)
        }.decodeList<Player>()
        // An empty result means the account has no player row yet, which state turns into
        // NeedsOnboarding.
        playerLoad.value = players.firstOrNull()?.let { PlayerLoad.Some(it) } ?: PlayerLoad.Missing
    }

    /**
     * Upload avatar bytes to Supabase Storage and persist the public URL on
     * the player row. Returns the public URL.
     */
    suspend fun uploadAvatar(bytes: ByteArray, fileExt: String, contentType: String): String {
        // Fails with IllegalStateException before any upload when signed out or the player is not
        // loaded.
        val accountId = client.auth.currentUserOrNull()?.id
            ?: error("not signed in")
        val playerId = (playerLoad.value as? PlayerLoad.Some)?.player?.id
            ?: error("player not loaded")
        // Extension is lowercased and falls back to jpg when blank, e.g. "PNG" becomes "png", ""
        // becomes "jpg".
        val ext = fileExt.lowercase().ifBlank { "jpg" }
        // Fresh name per upload, so each new image gets a new public URL.
        val path = "$accountId/avatar-${System.currentTimeMillis()}.$ext"
        client.storage.from("avatars").upload(path, bytes) {
            // Upsert lets an upload overwrite an existing object at the same path instead of
            // failing.
            upsert = true
            this.contentType = ContentType.parse(contentType)
        }
        // The public URL is derived from the same path just uploaded.
        val url = client.storage.from("avatars").publicUrl(path)
        // The row is updated only after the upload succeeds; if this update fails, the uploaded
        // file remains.
        client.from("players").update(
            mapOf("avatar_url" to url),
        ) { filter { eq("id", playerId) } }
        refreshPlayer()
        return url
    }

    /**
     * Clear the player's avatar URL. The stored file is left in place.
     */
    suspend fun resetAvatar() {
        val playerId = (playerLoad.value as? PlayerLoad.Some)?.player?.id
            ?: error("player not loaded")
        // The explicit nullable value type lets the map carry null to clear the column.
        client.from("players").update(
            mapOf<String, String?>("avatar_url" to null),
        ) { filter { eq("id", playerId) } }
        refreshPlayer()
    }

    /**
     * Create this account's player row (the onboarding step) through the
     * `register_player` RPC, passing the invite code if one was given.
     */
    suspend fun registerPlayer(
        nickname: String,
        hand: Hand,
        side: Side,
        language: Language,
        inviteCode: String?,
    ) {
        // Enum values are mapped to the same strings updateProfile writes to the row.
        val params = buildJsonObject {
            put("_nickname", nickname.trim())
            put("_hand", if (hand == Hand.L) "L" else "R")
            put("_preferred_side", if (side == Side.DRIVE) "drive" else "reves")
            put("_language", if (language == Language.RU) "ru" else "en")
            // Blank or null codes are omitted entirely; " ab12 " is sent as "AB12".
            if (!inviteCode.isNullOrBlank()) put("_invite_code", inviteCode.uppercase().trim())
        }
        // Any error propagates to the caller; nothing local is mutated before
        // the RPC succeeds.
        client.postgrest.rpc("register_player", params)
        refreshPlayer()
    }
}
