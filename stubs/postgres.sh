#!/usr/bin/env bash
# Stand-in for the company's database server: starts a throwaway PostgreSQL on localhost:55432,
# creates the database xingtai and loads src/main/resources/schema.sql. Does nothing when that
# server is already running.
set -eu
cd "$(dirname "$0")/.."
port=55432
data=/tmp/xingtai-pg
bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(bin)" ]; then
    apt-get update && apt-get install -y postgresql
fi
pg=$(bin)
"$pg/pg_isready" -q -h localhost -p $port && exit 0
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
rm -rf $data
mkdir -p $data
[ "$(id -u)" = 0 ] && chown postgres $data
as_postgres "$pg/initdb" -D $data -E UTF8 --auth=trust -U postgres >/dev/null
as_postgres "$pg/pg_ctl" -D $data -l $data/server.log -w \
    -o "-p $port -k /tmp -c listen_addresses=localhost" start >/dev/null
"$pg/createdb" -h localhost -p $port -U postgres xingtai
"$pg/psql" -q -v ON_ERROR_STOP=1 -h localhost -p $port -U postgres -d xingtai -f src/main/resources/schema.sql
echo "PostgreSQL on localhost:$port, database xingtai"
