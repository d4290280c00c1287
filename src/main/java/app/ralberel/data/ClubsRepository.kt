/*
 * Fetches one club by id from the Supabase "clubs" table through Postgrest, reading four columns
 * and decoding them into Club.
 */
package app.ralberel.data

import app.ralberel.data.model.Club
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

class ClubsRepository(private val client: SupabaseClient) {

    suspend fun clubById(id: String): Club? =
        client.from("clubs")
            .select(Columns.list("id", "name", "slug", "logo_url")) {
                filter { eq("id", id) }
                // With limit(1) and firstOrNull, an id that matches no row yields null instead of
                // an error.
                limit(1)
            }
            .decodeList<Club>()
            .firstOrNull()
}
