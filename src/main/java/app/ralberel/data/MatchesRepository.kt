/*
 * Reads and changes match records through a Supabase client, using PostgREST queries and backend
 * RPCs. Some read methods query the matches table directly with the shared MATCH_COLUMNS select.
 * Others start from a child table, either confirmations or teams, inner-join the nested match, and
 * unwrap it through a private row type. Every read decodes into MatchRow, with both teams'
 * players, the sets and the confirmations nested inside. Confirming, rejecting and creating go
 * through named RPCs with JSON arguments, while deletion is a plain filtered delete.
 */
package app.ralberel.data

import app.ralberel.data.model.MatchRow
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Acceso al backend de partidos vía PostgREST + RPC.
 */
class MatchesRepository(private val client: SupabaseClient) {

    /** Pendientes de confirmar que involucran al jugador. */
    suspend fun pendingForMe(playerId: String): List<MatchRow> {
        // Starting from match_confirmations lets the filter pick this player's own undecided row.
        // The !inner join makes the "matches.status" condition drop whole rows instead of
        // returning them with a null match, which PendingRow could not decode.
        val rows = client.from("match_confirmations")
            .select(
                Columns.raw(
                    "match_id, matches:matches!inner(id, format, status, created_at, confirmed_at, winning_side, created_by_player_id, golden_point, expires_at, teams:match_teams(side, player1:players!match_teams_player1_id_fkey(id, nickname, avatar_url, user_id), player2:players!match_teams_player2_id_fkey(id, nickname, avatar_url, user_id)), sets:match_sets(set_number, games_a, games_b, tiebreak_a, tiebreak_b), confirmations:match_confirmations(player_id, decision, decided_at))"
                )
            ) {
                filter {
                    eq("player_id", playerId)
                    eq("decision", "pending")
                    eq("matches.status", "pending_confirmation")
                }
                // Sorted by match_id rather than a timestamp and capped at 10 rows.
                order("match_id", Order.DESCENDING)
                limit(10)
            }
            .decodeList<PendingRow>()
        // Only the nested match is kept; the outer match_id is discarded.
        return rows.map { it.matches }
    }

    /** Partidos que yo cargué y aún esperan confirmación de otros. */
    suspend fun awaitingOthers(playerId: String): List<MatchRow> =
        client.from("matches")
            .select(MATCH_COLUMNS) {
                // The filter selects this player's own uploads that are still open, regardless of
                // what other players have already decided.
                filter {
                    eq("created_by_player_id", playerId)
                    eq("status", "pending_confirmation")
                }
                order("created_at", Order.DESCENDING)
                limit(10)
            }
            .decodeList()

    /** Últimos confirmados donde participo. */
    suspend fun confirmedForMe(playerId: String): List<MatchRow> {
        // Starting from match_teams finds matches where the player sits in either slot of a team
        // row. The !inner join again removes rows whose match is not confirmed.
        val rows = client.from("match_teams")
            .select(
                Columns.raw(
                    "match_id, matches:matches!inner(id, format, status, created_at, confirmed_at, winning_side, created_by_player_id, golden_point, expires_at, teams:match_teams(side, player1:players!match_teams_player1_id_fkey(id, nickname, avatar_url, user_id), player2:players!match_teams_player2_id_fkey(id, nickname, avatar_url, user_id)), sets:match_sets(set_number, games_a, games_b, tiebreak_a, tiebreak_b), confirmations:match_confirmations(player_id, decision, decided_at))"
                )
            ) {
                filter {
                    // The or block only groups the two slot checks. The status condition stays
                    // ANDed with the whole group.
                    or {
                        eq("player1_id", playerId)
                        eq("player2_id", playerId)
                    }
                    eq("matches.status", "confirmed")
                }
                order("matches(confirmed_at)", Order.DESCENDING)
                limit(30)
            }
            .decodeList<TeamMatchRow>()
        return rows.map { it.matches }
    }

    /** Últimos partidos confirmados de todos los jugadores. */
    suspend fun allConfirmed(): List<MatchRow> =
        client.from("matches")
            .select(MATCH_COLUMNS) {
                // Not restricted to any player: the 30 most recently confirmed matches overall.
                filter { eq("status", "confirmed") }
                order("confirmed_at", Order.DESCENDING)
                limit(30)
            }
            .decodeList()

    /**
     * Yields null when no row has this id, since an empty list gives firstOrNull a null.
     */
    suspend fun matchById(id: String): MatchRow? =
        client.from("matches")
            .select(MATCH_COLUMNS) {
                filter { eq("id", id) }
                limit(1)
            }
            .decodeList<MatchRow>()
            .firstOrNull()

    suspend fun confirmMatch(matchId: String) {
        // The backend function takes the id under the key _match_id, and the response body is not
        // read.
        client.postgrest.rpc("confirm_match", buildJsonObject { put("_match_id", matchId) })
    }

    suspend fun rejectMatch(matchId: String) {
        client.postgrest.rpc("reject_match", buildJsonObject { put("_match_id", matchId) })
    }

    suspend fun deleteMatch(matchId: String) {
        // No result is read back, so a call whose id matches no row still returns normally.
        client.from("matches").delete {
            filter { eq("id", matchId) }
        }
    }

    /**
     * Crea un partido vía la RPC del backend.
     * sets: lista de mapas con games_a, games_b, tiebreak_a?, tiebreak_b?.
     * Devuelve el match id, o null si la RPC no lo informó.
     */
    suspend fun submitMatch(
        teamAPlayer1: String,
        teamAPlayer2: String,
        teamBPlayer1: String,
        teamBPlayer2: String,
        format: String,
        goldenPoint: Boolean,
        sets: List<Map<String, Int?>>
    ): String? {
        // PostgREST binds RPC arguments by name, so these keys must match the submit_match
        // parameter names.
        val params = buildJsonObject {
            put("team_a_player1", teamAPlayer1)
            put("team_a_player2", teamAPlayer2)
            put("team_b_player1", teamBPlayer1)
            put("team_b_player2", teamBPlayer2)
            put("match_fmt", format)
            put("golden", goldenPoint)
            put(
                "sets",
                JsonArray(
                    sets.map { set ->
                        buildJsonObject {
                            // A missing games key becomes a JSON null. Tiebreaks are wrapped
                            // explicitly so that absence also becomes JsonNull. For example,
                            // {games_a=7, games_b=6, tiebreak_a=7, tiebreak_b=5} passes through
                            // unchanged, while {games_a=6, games_b=3} sends both tiebreaks as
                            // null.
                            put("games_a", set["games_a"])
                            put("games_b", set["games_b"])
                            put("tiebreak_a", set["tiebreak_a"]?.let(::JsonPrimitive) ?: JsonNull)
                            put("tiebreak_b", set["tiebreak_b"]?.let(::JsonPrimitive) ?: JsonNull)
                        }
                    }
                )
            )
        }
        // data is the raw response body as text, parsed by hand below.
        val data = client.postgrest.rpc("submit_match", params).data
        // The RPC returns the id as a JSON string literal; stripping quotes gives the bare id,
        // e.g. "\"abc\"" becomes "abc", and a JSON null or an empty body becomes null.
        return data.takeUnless { it == "null" }?.trim('"')?.ifBlank { null }
    }

    // Filas de resultado con el partido anidado.

    @Serializable
    private data class PendingRow(
        @SerialName("match_id") val matchId: String,
        val matches: MatchRow
    )

    /**
     * Same shape as PendingRow but decoded from match_teams rows. Both depend on the "matches"
     * alias in their select strings.
     */
    @Serializable
    private data class TeamMatchRow(
        @SerialName("match_id") val matchId: String,
        val matches: MatchRow
    )

    /**
     * The inline selects in pendingForMe and confirmedForMe repeat this nesting, adding only
     * match_id and the !inner wrapper. Changing one without the others makes MatchRow decoding
     * differ between queries.
     */
    companion object {
        // Select completo de un partido.
        private val MATCH_COLUMNS = Columns.raw(
            "id, format, status, created_at, confirmed_at, winning_side, created_by_player_id, golden_point, expires_at, teams:match_teams(side, player1:players!match_teams_player1_id_fkey(id, nickname, avatar_url, user_id), player2:players!match_teams_player2_id_fkey(id, nickname, avatar_url, user_id)), sets:match_sets(set_number, games_a, games_b, tiebreak_a, tiebreak_b), confirmations:match_confirmations(player_id, decision, decided_at)"
        )
    }
}
