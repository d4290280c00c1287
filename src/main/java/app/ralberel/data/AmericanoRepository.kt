/*
 * Wraps a SupabaseClient to read americano sessions, their rounds and their standings through
 * PostgREST table selects, and to change them only through three RPC functions. Reads decode rows
 * straight into model classes, so each column list must match the serialized fields of its model.
 * Writes send JSON objects whose underscore-prefixed keys are the RPC parameter names. No state is
 * held besides the client and the shared session column list, so the methods can be called in any
 * order.
 */
package app.ralberel.data

import app.ralberel.data.model.AmericanoRound
import app.ralberel.data.model.AmericanoSession
import app.ralberel.data.model.AmericanoStanding

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AmericanoRepository(private val client: SupabaseClient) {

    /**
     * Shared by listForMe and sessionById so that both decode the same AmericanoSession shape.
     */
    private val sessionColumns = Columns.list(
        "id", "name", "status", "player_count", "points_per_round",
        "created_at", "completed_at", "skill_balanced", "created_by_player_id",
    )

    suspend fun listForMe(): List<AmericanoSession> =
        client.from("americano_sessions")
            .select(columns = sessionColumns) {
                // No row filter is applied here, so the result is every row the select can see,
                // newest first.
                order(column = "created_at", order = Order.DESCENDING)
                // Rows past the 50 newest are never returned, and no paging is offered.
                limit(50)
            }.decodeList<AmericanoSession>()

    suspend fun sessionById(id: String): AmericanoSession? =
        client.from("americano_sessions")
            .select(columns = sessionColumns) {
                filter { eq("id", id) }
                // An unknown id yields an empty list, which firstOrNull turns into null.
                limit(1)
            }.decodeList<AmericanoSession>().firstOrNull()

    suspend fun roundsForSession(sessionId: String): List<AmericanoRound> =
        client.from("americano_rounds")
            .select(
                columns = Columns.list(
                    "id", "session_id", "round_number", "court_number",
                    "team_a_seat_1", "team_a_seat_2",
                    "team_b_seat_1", "team_b_seat_2",
                    "score_a", "score_b",
                )
            ) {
                filter { eq("session_id", sessionId) }
                // Round number sorts first and court number breaks ties, so rows come grouped by
                // round, e.g. (1,1), (1,2), (2,1).
                order(column = "round_number", order = Order.ASCENDING)
                order(column = "court_number", order = Order.ASCENDING)
            }.decodeList<AmericanoRound>()

    /** Standings sorted desc by total_points. */
    suspend fun standings(sessionId: String): List<AmericanoStanding> =
        client.from("americano_session_standings")
            .select(
                columns = Columns.list(
                    "session_id", "player_id", "seat", "nickname", "avatar_url",
                    "total_points", "rounds_played",
                )
            ) {
                filter { eq("session_id", sessionId) }
                // Players tied on total_points get no secondary order, so the server decides how
                // they fall.
                order(column = "total_points", order = Order.DESCENDING)
            }.decodeList<AmericanoStanding>()

    /**
     * Scores are passed through unchecked, so any range or consistency rule is left to
     * submit_round_score.
     */
    suspend fun submitRoundScore(roundId: String, scoreA: Int, scoreB: Int) {
        client.postgrest.rpc(
            function = "submit_round_score",
            parameters = buildJsonObject {
                put("_round_id", JsonPrimitive(roundId))
                put("_score_a", JsonPrimitive(scoreA))
                put("_score_b", JsonPrimitive(scoreB))
            },
        )
    }

    suspend fun abandonSession(sessionId: String) {
        client.postgrest.rpc(
            function = "abandon_americano_session",
            parameters = buildJsonObject {
                put("_session_id", JsonPrimitive(sessionId))
            },
        )
    }

    /**
     * Create a new session.
     * Returns the new session id, or null when the response is blank.
     */
    suspend fun createSession(
        playerIds: List<String>,
        pointsPerRound: Int,
        name: String?,
        skillBalanced: Boolean = false,
    ): String? {
        val resp = client.postgrest.rpc(
            function = "create_americano_session",
            parameters = buildJsonObject {
                put("_player_ids", JsonArray(playerIds.map { JsonPrimitive(it) }))
                put("_points_per_round", JsonPrimitive(pointsPerRound))
                // A null name is sent as an explicit JSON null rather than being omitted, so the
                // _name key is always present.
                put("_name", name?.let { JsonPrimitive(it) } ?: JsonNull)
                put("_skill_balanced", JsonPrimitive(skillBalanced))
            },
        )
        // The id arrives as a JSON string literal, so the surrounding quotes are stripped. For
        // example, "\"abc\"" becomes abc, while an empty or all-whitespace body becomes null.
        return resp.data.trim('"').takeIf { it.isNotBlank() }
    }
}
