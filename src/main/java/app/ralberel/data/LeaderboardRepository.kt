/*
 * Reads one club's leaderboard from the Postgrest "leaderboard" table, decoding the eight listed
 * columns into LeaderboardRow values.
 */
package app.ralberel.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order

class LeaderboardRepository(private val client: SupabaseClient) {

    suspend fun forClub(clubId: String): List<LeaderboardRow> =
        client.from("leaderboard")
            .select(
                Columns.list(
                    "player_id", "nickname", "avatar_url", "club_id",
                    "rating", "rated_match_count", "wins", "losses",
                )
            ) {
                filter { eq("club_id", clubId) }
                order("rating", Order.DESCENDING)
                // At most 100 rows come back, highest rating first, so players ranked below that
                // cut are dropped; equal ratings get no secondary ordering.
                limit(100)
            }
            .decodeList<LeaderboardRow>()
}
