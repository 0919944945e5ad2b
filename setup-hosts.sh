#!/usr/bin/env bash
# Installs and starts the hosts that the tests and the start need: PostgreSQL and Redis from
# Debian's packages. Creates the role and database that bbhome/config names (bb/bb, database bb)
# and loads the schema files of bbhome/db/schema into it. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null || ! command -v redis-server >/dev/null; then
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
SQL

# The schema is created afresh each time, so that the database holds the seed rows only.
if compgen -G "bbhome/db/schema/*.sql" >/dev/null; then
  export PGPASSWORD=bb
  psql -q -h 127.0.0.1 -U bb -d bb -v ON_ERROR_STOP=1 \
    -c 'DROP SCHEMA public CASCADE; CREATE SCHEMA public;'
  for f in bbhome/db/schema/*.sql; do
    psql -q -h 127.0.0.1 -U bb -d bb -v ON_ERROR_STOP=1 -f "$f"
  done
fi
