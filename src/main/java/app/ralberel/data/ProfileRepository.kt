/*
 * Loads a player's profile data through a Supabase client: stats, recent invites, top partners and
 * opponents, and the linked Telegram account. Most reads call Postgres RPC functions with named
 * parameters such as _player_id. Most calls are wrapped in runCatching, so a failure becomes null
 * or an empty list; myInvites is not wrapped and lets errors reach the caller.
 */
package app.ralberel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ProfileRepository(private val client: SupabaseClient) {

    /**
     * Only the first row of the RPC result is kept, so an empty result and a thrown error both
     * give null.
     */
    suspend fun stats(playerId: String): PlayerStats? = runCatching {
        client.postgrest.rpc("player_stats", buildJsonObject { put("_player_id", playerId) })
            .decodeList<PlayerStats>()
            .firstOrNull()
    }.getOrNull()

    /**
     * Unlike the other reads, failures here are not caught and reach the caller.
     */
    suspend fun myInvites(): List<InviteRow> =
        client.postgrest.from("invites")
            .select(Columns.list("id", "code", "created_at", "expires_at", "used_at")) {
                // Newest invites come first, capped at 20 rows; this query adds no filter by
                // player.
                order("created_at", Order.DESCENDING)
                limit(20)
            }
            .decodeList()

    suspend fun createInvite(): String? = runCatching {
        // The RPC body arrives as a quoted JSON string, so the quotes are stripped to get the bare
        // code: "\"ab12\"" becomes ab12.
        client.postgrest.rpc("create_invite").data.removeSurrounding("\"")
    }.getOrNull()

    /**
     * Errors give an empty list, so callers cannot tell a failure from a player with no partners.
     */
    suspend fun topPartners(playerId: String, limit: Int = 3): List<PartnerRow> = runCatching {
        client.postgrest.rpc("top_partners",
            buildJsonObject {
                put("_player_id", playerId)
                put("_limit", limit)
            })
            .decodeList<PartnerRow>()
    }.getOrDefault(emptyList())

    suspend fun topOpponents(playerId: String, limit: Int = 3): List<OpponentRow> = runCatching {
        client.postgrest.rpc("top_opponents",
            buildJsonObject {
                put("_player_id", playerId)
                put("_limit", limit)
            })
            .decodeList<OpponentRow>()
    }.getOrDefault(emptyList())

    /** The linked Telegram account, or null if there is none or the query fails. */
    suspend fun telegramAccount(): TelegramAccountRow? = runCatching {
        client.postgrest.from("telegram_accounts")
            .select(Columns.list("username")) { limit(1) }
            .decodeList<TelegramAccountRow>()
            .firstOrNull()
    }.getOrNull()

    /**
     * Deep link to open [botUsername] with a freshly created link token,
     * or null if the token could not be created.
     */
    suspend fun telegramLinkUrl(botUsername: String): String? {
        val token = runCatching {
            client.postgrest.rpc("create_telegram_link_token").data.removeSurrounding("\"")
        }.getOrNull() ?: return null
        return "https://t.me/$botUsername?start=link_$token"
    }
}
