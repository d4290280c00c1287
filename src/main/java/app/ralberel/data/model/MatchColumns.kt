/*
 * Embedded resources are renamed with alias:table, so JSON keys read teams, sets and
 * confirmations.
 */
package app.ralberel.data.model

/** Shared PostgREST select for a fully-hydrated match. */
object MatchColumns {
    /**
     * The !fkey hints pick which foreign key joins players, because match_teams references players
     * twice.
     */
    const val FULL = "id, format, status, created_at, confirmed_at, winning_side, " +
        "created_by_player_id, golden_point, expires_at, " +
        "teams:match_teams(side, " +
        "player1:players!match_teams_player1_id_fkey(id, nickname, avatar_url, user_id), " +
        "player2:players!match_teams_player2_id_fkey(id, nickname, avatar_url, user_id)), " +
        "sets:match_sets(set_number, games_a, games_b, tiebreak_a, tiebreak_b), " +
        "confirmations:match_confirmations(player_id, decision, decided_at)"
}
