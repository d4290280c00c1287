package app.ralberel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

/**
 * Repository de `players`. Búsqueda y alta de jugadores dentro de un club.
 */
class PlayersRepository(private val client: SupabaseClient) {

    /** Busca jugadores del club por nickname (case-insensitive, "contiene"). */
    suspend fun searchInClub(clubId: String, query: String, limit: Int = 8): List<PlayerSearchResult> {
        return client
            .from("players")
            .select(Columns.list("id", "nickname", "user_id")) {
                filter {
                    eq("club_id", clubId)
                    // The trimmed query is wrapped in % for a "contains" match; an empty query
                    // matches every nickname in the club.
                    ilike("nickname", "%${query.trim()}%")
                }
                // Over-fetches three times the limit because rows without user_id are dropped
                // after decoding; e.g. limit 8 fetches 24. If more than 16 of those are ghosts,
                // fewer than 8 may come back.
                this.limit((limit * 3).toLong())
            }
            .decodeList<PlayerSearchResult>()
            .filter { it.userId != null }   // sólo socios verdaderos (excluye fantasmas)
            .take(limit)
    }

    /** Crea un fantasma del club y devuelve el registro creado. */
    suspend fun createGuest(clubId: String, creatorPlayerId: String, name: String): PlayerSearchResult? {
        val safeName = name.trim()
        // Blank names and names over 30 characters after trimming return null without any insert.
        if (safeName.isEmpty() || safeName.length > 30) return null
        return client
            .from("players")
            .insert(
                mapOf(
                    "nickname" to safeName,
                    "created_by_player_id" to creatorPlayerId,
                    "club_id" to clubId
                )
            ) {
                // Asks for the inserted row back; without this select, decodeList has no row to
                // read.
                select(Columns.list("id", "nickname", "user_id"))
            }
            .decodeList<PlayerSearchResult>()
            .firstOrNull()
    }
}
