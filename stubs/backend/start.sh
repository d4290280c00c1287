#!/usr/bin/env bash
# Starts the backend stand-in on this machine: PostgreSQL (Debian's package, installed when
# missing) with a fresh database from src/main/sql/schema.sql, and stubs/backend/server.py on
# 127.0.0.1:${RALBEREL_PORT:-54329}. State lives in /tmp/ralberel (mail.txt: the sign-in mails).
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/../.." && pwd)"
DIR=/tmp/ralberel
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)
if [ -z "$PG_BIN" ] || ! /usr/bin/python3 -c 'import psycopg2' 2>/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql python3-psycopg2 >/dev/null
  PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
fi
pkill -f stubs/backend/server.py 2>/dev/null || true
mkdir -p $DIR && chown postgres $DIR
if [ ! -f $DIR/data/PG_VERSION ]; then
  runuser -u postgres -- "$PG_BIN/initdb" -D $DIR/data -A trust -U postgres >/dev/null
fi
if ! runuser -u postgres -- "$PG_BIN/pg_ctl" -D $DIR/data status >/dev/null 2>&1; then
  runuser -u postgres -- "$PG_BIN/pg_ctl" -D $DIR/data -l $DIR/postgres.log -w \
    -o "-k $DIR -p 54320 -c listen_addresses=''" start >/dev/null
fi
PSQL=(psql -q -h $DIR -p 54320 -U postgres -v ON_ERROR_STOP=1)
"${PSQL[@]}" -d postgres -c "drop database if exists ralberel" -c "create database ralberel"
"${PSQL[@]}" -d ralberel -f "$ROOT/src/main/sql/schema.sql" >/dev/null
rm -rf $DIR/storage $DIR/mail.txt
nohup /usr/bin/python3 "$ROOT/stubs/backend/server.py" > $DIR/server.log 2>&1 &
for _ in $(seq 50); do
  (echo > /dev/tcp/127.0.0.1/${RALBEREL_PORT:-54329}) 2>/dev/null && exit 0
  sleep 0.2
done
echo "backend did not start, see $DIR/server.log" >&2
exit 1
