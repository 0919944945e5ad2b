#!/usr/bin/env bash
# Installs and starts the hosts that the tests and the start need: PostgreSQL and Redis from
# Debian's packages. Creates the roles and databases that bbhome names (bb/bb with database bb for
# the default installation, bb_bb60_stats/bb with its database for its statistics) and loads the
# schema files of bbhome/db/schema into the first and those of bbhome/db/stats-schema into the
# second. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

if ! compgen -G "/usr/lib/postgresql/*/bin/postgres" >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql redis-server >/dev/null
fi

service postgresql start
service redis-server start
for i in $(seq 1 30); do su postgres -c "pg_isready -q" && break; sleep 1; done

su postgres -c "psql -q -v ON_ERROR_STOP=1" <<'SQL'
SELECT 'CREATE ROLE bb LOGIN PASSWORD ''bb'''
 WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'bb') \gexec
SELECT 'CREATE DATABASE bb OWNER bb'
 WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'bb') \gexec
SELECT 'CREATE ROLE bb_bb60_stats LOGIN PASSWORD ''bb'''
 WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'bb_bb60_stats') \gexec
SELECT 'CREATE DATABASE bb_bb60_stats OWNER bb_bb60_stats'
 WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'bb_bb60_stats') \gexec
SQL

# The schema is created afresh each time, so that the database holds the seed rows only. A file
# runs as one transaction; one that needs a table of another file is tried again after the rest.
# Usage: load_schema FOLDER USER DATABASE
load_schema() {
  compgen -G "$1/*.sql" >/dev/null || return 0
  export PGPASSWORD=bb PGOPTIONS="-c client_min_messages=warning"
  local PSQL="psql -q -h 127.0.0.1 -U $2 -d $3 -v ON_ERROR_STOP=1"
  $PSQL -c 'DROP SCHEMA public CASCADE; CREATE SCHEMA public;'
  local pending=("$1"/*.sql) failed f
  while [ ${#pending[@]} -gt 0 ]; do
    failed=()
    for f in "${pending[@]}"; do
      $PSQL -1 -f "$f" 2>/dev/null || failed+=("$f")
    done
    if [ ${#failed[@]} -eq ${#pending[@]} ]; then
      for f in "${failed[@]}"; do $PSQL -1 -f "$f" || true; done
      echo "setup-hosts: schema files failed: ${failed[*]}" >&2
      exit 1
    fi
    pending=("${failed[@]}")
  done
}
load_schema bbhome/db/schema bb bb
load_schema bbhome/db/stats-schema bb_bb60_stats bb_bb60_stats
