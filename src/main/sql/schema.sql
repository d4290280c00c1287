-- RalbeRel backend database: tables, views, row rules and RPC functions the app calls.
-- Reads go through tables and views; writes through RPC functions (security definer),
-- except the few the row rules allow (own player row, guests, deleting an own pending match).

create schema auth;

create table auth.users (
  id uuid primary key default gen_random_uuid(),
  email text not null unique,
  created_at timestamptz not null default now()
);
create table auth.sessions (
  access_token text primary key,
  refresh_token text not null unique,
  user_id uuid not null references auth.users on delete cascade,
  created_at timestamptz not null default now()
);
create table auth.otp (
  token text primary key,
  user_id uuid not null references auth.users on delete cascade,
  created_at timestamptz not null default now(),
  used_at timestamptz
);

-- The signed-in user, as the server sets it for each request.
create function auth.uid() returns uuid language sql stable as
$$ select nullif(current_setting('request.jwt.claim.sub', true), '')::uuid $$;

do $$ begin
  if not exists (select 1 from pg_roles where rolname = 'anon') then create role anon nologin; end if;
  if not exists (select 1 from pg_roles where rolname = 'authenticated') then create role authenticated nologin; end if;
end $$;
grant usage on schema auth to anon, authenticated;

create table clubs (
  id uuid primary key default gen_random_uuid(),
  name text not null,
  slug text not null unique,
  logo_url text,
  created_at timestamptz not null default now()
);
insert into clubs (name, slug) values ('RalbeRel Padel Club', 'ralberel');

create table players (
  id uuid primary key default gen_random_uuid(),
  user_id uuid unique references auth.users,
  nickname text not null,
  hand text check (hand in ('L', 'R')),
  preferred_side text check (preferred_side in ('drive', 'reves')),
  language text not null default 'ru' check (language in ('ru', 'en')),
  rating int not null default 1000,
  rated_match_count int not null default 0,
  avatar_url text,
  club_id uuid not null references clubs,
  is_admin boolean not null default false,
  created_by_player_id uuid references players,
  created_at timestamptz not null default now()
);
-- Registered players' nicknames are unique; guests may share a name.
create unique index players_nickname_key on players (lower(nickname)) where user_id is not null;

create function players_nickname_lock() returns trigger language plpgsql as $$
begin
  if new.nickname is distinct from old.nickname and old.rated_match_count > 0 then
    raise exception 'nickname_locked';
  end if;
  return new;
end $$;
create trigger players_nickname_lock before update on players
  for each row execute function players_nickname_lock();

create table invites (
  id uuid primary key default gen_random_uuid(),
  code text not null unique,
  club_id uuid not null references clubs,
  created_by_player_id uuid not null references players,
  created_at timestamptz not null default now(),
  expires_at timestamptz not null default now() + interval '7 days',
  used_at timestamptz,
  used_by_player_id uuid references players
);

create table telegram_accounts (
  id uuid primary key default gen_random_uuid(),
  player_id uuid not null unique references players on delete cascade,
  telegram_user_id bigint,
  username text,
  linked_at timestamptz not null default now()
);
-- Tokens the Telegram bot (outside this backend) checks before it writes telegram_accounts.
create table telegram_link_tokens (
  token text primary key,
  player_id uuid not null references players on delete cascade,
  expires_at timestamptz not null default now() + interval '15 minutes'
);

create table matches (
  id uuid primary key default gen_random_uuid(),
  club_id uuid not null references clubs,
  format text not null check (format in ('best_of_3', 'pro_set', 'one_set')),
  status text not null default 'pending_confirmation'
    check (status in ('pending_confirmation', 'confirmed', 'disputed', 'expired')),
  created_at timestamptz not null default now(),
  confirmed_at timestamptz,
  winning_side text check (winning_side in ('A', 'B')),
  created_by_player_id uuid references players,
  golden_point boolean not null default false,
  expires_at timestamptz
);
create table match_teams (
  match_id uuid not null references matches on delete cascade,
  side text not null check (side in ('A', 'B')),
  player1_id uuid not null constraint match_teams_player1_id_fkey references players,
  player2_id uuid not null constraint match_teams_player2_id_fkey references players,
  primary key (match_id, side)
);
create table match_sets (
  match_id uuid not null references matches on delete cascade,
  set_number int not null,
  games_a int not null,
  games_b int not null,
  tiebreak_a int,
  tiebreak_b int,
  primary key (match_id, set_number)
);
create table match_confirmations (
  match_id uuid not null references matches on delete cascade,
  player_id uuid not null references players,
  decision text not null default 'pending' check (decision in ('pending', 'confirmed', 'rejected')),
  decided_at timestamptz,
  primary key (match_id, player_id)
);

create table americano_sessions (
  id uuid primary key default gen_random_uuid(),
  club_id uuid not null references clubs,
  name text,
  status text not null default 'in_progress' check (status in ('in_progress', 'completed', 'abandoned')),
  player_count int not null,
  points_per_round int not null,
  created_at timestamptz not null default now(),
  completed_at timestamptz,
  skill_balanced boolean not null default false,
  created_by_player_id uuid references players
);
create table americano_session_players (
  session_id uuid not null references americano_sessions on delete cascade,
  player_id uuid not null references players,
  seat int not null,
  primary key (session_id, seat),
  unique (session_id, player_id)
);
create table americano_rounds (
  id uuid primary key default gen_random_uuid(),
  session_id uuid not null references americano_sessions on delete cascade,
  round_number int not null,
  court_number int not null,
  team_a_seat_1 int not null,
  team_a_seat_2 int not null,
  team_b_seat_1 int not null,
  team_b_seat_2 int not null,
  score_a int,
  score_b int
);

-- Club table: registered players by rating, wins and losses from confirmed matches.
create view leaderboard as
select p.id as player_id, p.nickname, p.avatar_url, p.club_id, p.rating, p.rated_match_count,
       (count(m.id) filter (where m.winning_side = t.side))::int as wins,
       (count(m.id) filter (where m.winning_side <> t.side))::int as losses
from players p
left join match_teams t on p.id in (t.player1_id, t.player2_id)
left join matches m on m.id = t.match_id and m.status = 'confirmed'
where p.user_id is not null
group by p.id;

-- Each session player's points (their pair's score) over the scored rounds.
create view americano_session_standings as
select sp.session_id, sp.player_id, sp.seat, p.nickname, p.avatar_url,
       coalesce(sum(case when sp.seat in (r.team_a_seat_1, r.team_a_seat_2) then r.score_a else r.score_b end), 0)::int
         as total_points,
       count(r.id)::int as rounds_played
from americano_session_players sp
join players p on p.id = sp.player_id
left join americano_rounds r on r.session_id = sp.session_id and r.score_a is not null
  and sp.seat in (r.team_a_seat_1, r.team_a_seat_2, r.team_b_seat_1, r.team_b_seat_2)
group by sp.session_id, sp.player_id, sp.seat, p.nickname, p.avatar_url;

-- Row rules.
grant usage on schema public to anon, authenticated;
grant select on all tables in schema public to anon, authenticated;
grant insert, update on players to authenticated;
grant delete on matches to authenticated;

create function my_player_id() returns uuid language sql stable security definer set search_path = public as
$$ select id from players where user_id = auth.uid() $$;

alter table players enable row level security;
create policy players_read on players for select using (true);
create policy players_update_own on players for update using (user_id = auth.uid());
create policy players_add_guest on players for insert with check (
  user_id is null and created_by_player_id = my_player_id()
  and club_id = (select club_id from players where id = my_player_id()));

alter table matches enable row level security;
create policy matches_read on matches for select using (true);
create policy matches_delete_own_pending on matches for delete
  using (created_by_player_id = my_player_id() and status = 'pending_confirmation');

alter table americano_sessions enable row level security;
create policy americano_sessions_mine on americano_sessions for select using (
  exists (select 1 from americano_session_players sp where sp.session_id = id and sp.player_id = my_player_id()));

alter table invites enable row level security;
create policy invites_mine on invites for select using (created_by_player_id = my_player_id());

alter table telegram_accounts enable row level security;
create policy telegram_accounts_mine on telegram_accounts for select using (player_id = my_player_id());

alter table telegram_link_tokens enable row level security;

-- RPC functions.

-- Creates the caller's player. The club's first player needs no code; after that a valid,
-- unused, unexpired invite is needed, and the player joins the club of the invite's creator.
create function register_player(_nickname text, _hand text, _preferred_side text, _language text,
                                _invite_code text default null)
returns uuid language plpgsql security definer set search_path = public as $$
declare
  inv invites;
  club uuid;
  pid uuid;
begin
  if auth.uid() is null then raise exception 'not_authenticated'; end if;
  if char_length(trim(_nickname)) not between 3 and 30 then raise exception 'nickname_format'; end if;
  if (select count(*) from players where user_id is not null and created_at > now() - interval '1 hour') >= 100 then
    raise exception 'register_rate_limit';
  end if;
  if exists (select 1 from players where user_id is not null) then
    select * into inv from invites
      where code = upper(trim(_invite_code)) and used_at is null and expires_at > now() for update;
    if inv.id is null then raise exception 'invite_required'; end if;
    club := inv.club_id;
  else
    select id into club from clubs order by created_at limit 1;
  end if;
  insert into players (user_id, nickname, hand, preferred_side, language, club_id)
    values (auth.uid(), trim(_nickname), _hand, _preferred_side, coalesce(_language, 'ru'), club)
    returning id into pid;
  if inv.id is not null then
    update invites set used_at = now(), used_by_player_id = pid where id = inv.id;
  end if;
  return pid;
end $$;

create function create_invite() returns text language plpgsql security definer set search_path = public as $$
declare
  me players;
  new_code text := upper(substr(md5(gen_random_uuid()::text), 1, 8));
begin
  select * into me from players where user_id = auth.uid();
  if me.id is null then raise exception 'not_registered'; end if;
  insert into invites (code, club_id, created_by_player_id) values (new_code, me.club_id, me.id);
  return new_code;
end $$;

create function create_telegram_link_token() returns text language plpgsql security definer
set search_path = public as $$
declare
  new_token text := md5(gen_random_uuid()::text);
begin
  if my_player_id() is null then raise exception 'not_registered'; end if;
  insert into telegram_link_tokens (token, player_id) values (new_token, my_player_id());
  return new_token;
end $$;

-- Confirmed matches of a player, one row per match, with partner and opponents.
create function player_matches(_player_id uuid)
returns table (match_id uuid, won boolean, partner_id uuid, opponent1_id uuid, opponent2_id uuid)
language sql stable security definer set search_path = public as $$
  select m.id, m.winning_side = t.side,
         case when t.player1_id = _player_id then t.player2_id else t.player1_id end,
         o.player1_id, o.player2_id
  from matches m
  join match_teams t on t.match_id = m.id and _player_id in (t.player1_id, t.player2_id)
  join match_teams o on o.match_id = m.id and o.side <> t.side
  where m.status = 'confirmed'
$$;

create function player_stats(_player_id uuid)
returns table (matches_played int, wins int, losses int)
language sql stable security definer set search_path = public as $$
  select count(*)::int, (count(*) filter (where won))::int, (count(*) filter (where not won))::int
  from player_matches(_player_id)
$$;

create function top_partners(_player_id uuid, _limit int default 3)
returns table (partner_id uuid, partner_nickname text, partner_avatar_url text, matches_played int)
language sql stable security definer set search_path = public as $$
  select p.id, p.nickname, p.avatar_url, count(*)::int
  from player_matches(_player_id) pm join players p on p.id = pm.partner_id
  group by p.id order by count(*) desc, p.nickname limit _limit
$$;

create function top_opponents(_player_id uuid, _limit int default 3)
returns table (opponent_id uuid, opponent_nickname text, opponent_avatar_url text, matches_played int)
language sql stable security definer set search_path = public as $$
  select p.id, p.nickname, p.avatar_url, count(*)::int
  from player_matches(_player_id) pm join players p on p.id in (pm.opponent1_id, pm.opponent2_id)
  group by p.id order by count(*) desc, p.nickname limit _limit
$$;

-- A match proposed by the caller (on team A); every other registered player must confirm it.
create function submit_match(team_a_player1 uuid, team_a_player2 uuid, team_b_player1 uuid,
                             team_b_player2 uuid, match_fmt text, golden boolean, sets jsonb)
returns uuid language plpgsql security definer set search_path = public as $$
declare
  me players;
  lineup uuid[] := array[team_a_player1, team_a_player2, team_b_player1, team_b_player2];
  s jsonb;
  ga int; gb int; ta int; tb int;
  wins_a int := 0;
  wins_b int := 0;
  mid uuid;
begin
  select * into me from players where user_id = auth.uid();
  if me.id is null or not (me.id = any (lineup)) then raise exception 'caller must be one of the match players'; end if;
  if (select count(distinct x) from unnest(lineup) x) <> 4 then raise exception 'players must be distinct'; end if;
  if (select count(*) from players where id = any (lineup) and club_id = me.club_id) <> 4 then
    raise exception 'cross_club_match';
  end if;
  if exists (
    select 1 from matches m
    where m.created_at > now() - interval '10 minutes'
      and (select array_agg(x order by x) from match_teams t, unnest(array[t.player1_id, t.player2_id]) x
           where t.match_id = m.id) = (select array_agg(x order by x) from unnest(lineup) x)) then
    raise exception 'rate limit: this lineup already submitted a match in the last 10 minutes';
  end if;
  for s in select * from jsonb_array_elements(sets) loop
    ga := (s ->> 'games_a')::int; gb := (s ->> 'games_b')::int;
    ta := (s ->> 'tiebreak_a')::int; tb := (s ->> 'tiebreak_b')::int;
    if ga > gb or (ga = gb and ta > tb) then wins_a := wins_a + 1;
    elsif gb > ga or (ga = gb and tb > ta) then wins_b := wins_b + 1;
    end if;
  end loop;
  if wins_a = wins_b then raise exception 'no_decisive_winner'; end if;
  insert into matches (club_id, format, created_by_player_id, golden_point, expires_at, winning_side)
    values (me.club_id, match_fmt, me.id, golden, now() + interval '7 days',
            case when wins_a > wins_b then 'A' else 'B' end)
    returning id into mid;
  insert into match_teams values (mid, 'A', team_a_player1, team_a_player2), (mid, 'B', team_b_player1, team_b_player2);
  insert into match_sets
    select mid, n, (e ->> 'games_a')::int, (e ->> 'games_b')::int, (e ->> 'tiebreak_a')::int, (e ->> 'tiebreak_b')::int
    from jsonb_array_elements(sets) with ordinality as x(e, n);
  insert into match_confirmations (match_id, player_id)
    select mid, id from players where id = any (lineup) and id <> me.id and user_id is not null;
  return mid;
end $$;

-- Plain Elo on the teams' average ratings, K = 32; every player of the match is rated.
create function rate_match(_match_id uuid) returns void language plpgsql security definer
set search_path = public as $$
declare
  a match_teams;
  b match_teams;
  avg_a float;
  avg_b float;
  delta int;
begin
  select * into a from match_teams where match_id = _match_id and side = 'A';
  select * into b from match_teams where match_id = _match_id and side = 'B';
  select avg(rating) into avg_a from players where id in (a.player1_id, a.player2_id);
  select avg(rating) into avg_b from players where id in (b.player1_id, b.player2_id);
  delta := round(32 * ((case when (select winning_side from matches where id = _match_id) = 'A' then 1 else 0 end)
                       - 1 / (1 + power(10, (avg_b - avg_a) / 400))));
  update players set rating = rating + delta, rated_match_count = rated_match_count + 1
    where id in (a.player1_id, a.player2_id);
  update players set rating = rating - delta, rated_match_count = rated_match_count + 1
    where id in (b.player1_id, b.player2_id);
end $$;

-- Records the caller's decision on a match that still waits for it.
create function decide_match(_match_id uuid, _decision text) returns void language plpgsql security definer
set search_path = public as $$
begin
  update match_confirmations c set decision = _decision, decided_at = now()
    from matches m
    where c.match_id = _match_id and c.player_id = my_player_id() and c.decision = 'pending'
      and m.id = c.match_id and m.status = 'pending_confirmation';
  if not found then raise exception 'no pending confirmation of yours on this match'; end if;
end $$;

create function confirm_match(_match_id uuid) returns void language plpgsql security definer
set search_path = public as $$
begin
  perform decide_match(_match_id, 'confirmed');
  if not exists (select 1 from match_confirmations where match_id = _match_id and decision <> 'confirmed') then
    update matches set status = 'confirmed', confirmed_at = now() where id = _match_id;
    perform rate_match(_match_id);
  end if;
end $$;

create function reject_match(_match_id uuid) returns void language plpgsql security definer
set search_path = public as $$
begin
  perform decide_match(_match_id, 'rejected');
  update matches set status = 'disputed' where id = _match_id;
end $$;

-- Seats follow the order given (1-based); rounds follow the circle method, so each seat
-- partners every other once: 4 players play 3 rounds on one court, 8 players 7 rounds on two.
create function create_americano_session(_player_ids uuid[], _points_per_round int, _name text,
                                         _skill_balanced boolean default false)
returns uuid language plpgsql security definer set search_path = public as $$
declare
  n int := coalesce(array_length(_player_ids, 1), 0);
  me players;
  sid uuid;
begin
  if n not in (4, 8) then raise exception 'player_ids must be 4 or 8'; end if;
  if (select count(distinct x) from unnest(_player_ids) x) <> n then
    raise exception 'player_ids must not contain duplicates';
  end if;
  select * into me from players where user_id = auth.uid();
  if me.id is null or not (me.id = any (_player_ids)) then
    raise exception 'caller must be one of the session players';
  end if;
  insert into americano_sessions (club_id, name, player_count, points_per_round, skill_balanced, created_by_player_id)
    values (me.club_id, nullif(trim(_name), ''), n, _points_per_round, coalesce(_skill_balanced, false), me.id)
    returning id into sid;
  insert into americano_session_players select sid, p, seat from unnest(_player_ids) with ordinality as u(p, seat);
  with pairs as (
    select r, k, case when k = 0 then r else (r + k) % (n - 1) end as s1,
                 case when k = 0 then n - 1 else (r - k + n - 1) % (n - 1) end as s2
    from generate_series(0, n - 2) r, generate_series(0, n / 2 - 1) k)
  insert into americano_rounds (session_id, round_number, court_number, team_a_seat_1, team_a_seat_2, team_b_seat_1, team_b_seat_2)
    select sid, a.r + 1, a.k / 2 + 1, a.s1 + 1, a.s2 + 1, b.s1 + 1, b.s2 + 1
    from pairs a join pairs b on b.r = a.r and b.k = a.k + 1
    where a.k % 2 = 0;
  return sid;
end $$;

create function submit_round_score(_round_id uuid, _score_a int, _score_b int) returns void
language plpgsql security definer set search_path = public as $$
declare
  rnd americano_rounds;
  ses americano_sessions;
begin
  select * into rnd from americano_rounds where id = _round_id;
  select * into ses from americano_sessions where id = rnd.session_id;
  if not exists (select 1 from americano_session_players where session_id = ses.id and player_id = my_player_id()) then
    raise exception 'caller must be one of the session players';
  end if;
  if ses.status <> 'in_progress' then raise exception 'session is not in progress'; end if;
  if _score_a < 0 or _score_b < 0 or _score_a + _score_b <> ses.points_per_round then
    raise exception 'scores must add up to %', ses.points_per_round;
  end if;
  update americano_rounds set score_a = _score_a, score_b = _score_b where id = _round_id;
  if not exists (select 1 from americano_rounds where session_id = ses.id and score_a is null) then
    update americano_sessions set status = 'completed', completed_at = now() where id = ses.id;
  end if;
end $$;

create function abandon_americano_session(_session_id uuid) returns void language plpgsql security definer
set search_path = public as $$
begin
  update americano_sessions set status = 'abandoned'
    where id = _session_id and created_by_player_id = my_player_id() and status = 'in_progress';
  if not found then raise exception 'only the creator can abandon a session in progress'; end if;
end $$;
