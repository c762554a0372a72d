#!/usr/bin/env bash
# Starts the app's Parse backend on this machine: PostgreSQL (its data directory outside the tree)
# and parse-server on http://127.0.0.1:1337/parse, with the app id and client key of GlobalUtils.
# Run it again at any time: what already runs is left as it is.
set -eu
cd "$(dirname "$0")"
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
PGDATA=${BLOODTYPE_PGDATA:-/var/tmp/bloodtype-postgres}
PGPORT=${BLOODTYPE_PGPORT:-5439}
as_postgres() { runuser -u postgres -- "$@"; }
field() { sed -n "s/.*$1 = \"\(.*\)\";/\1/p" ../src/main/java/com/alralix/util/GlobalUtils.java; }

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA" && chown postgres "$PGDATA" && chmod 700 "$PGDATA"
  as_postgres "$PGBIN/initdb" -D "$PGDATA" -A trust -U postgres >/dev/null
fi
if ! as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null; then
  as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/server.log" \
    -o "-p $PGPORT -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null
fi
as_postgres "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -Atc "select 1 from pg_database where datname = 'bloodtype'" | grep -q 1 \
  || as_postgres "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" bloodtype

health=http://127.0.0.1:1337/parse/health
if ! curl -sf "$health" >/dev/null; then
  nohup node_modules/.bin/parse-server --appId "$(field PARSE_APPLICATION_ID)" --clientKey "$(field PARSE_CLIENT_KEY)" \
    --masterKey "$(od -An -tx1 -N16 /dev/urandom | tr -d ' \n')" \
    --databaseURI "postgres://postgres@127.0.0.1:$PGPORT/bloodtype" --host 127.0.0.1 --port 1337 \
    --mountPath /parse --serverURL http://127.0.0.1:1337/parse --allowClientClassCreation true \
    >/var/tmp/bloodtype-parse-server.log 2>&1 &
  for _ in $(seq 120); do curl -sf "$health" >/dev/null && break; sleep 1; done
fi
curl -sf "$health" >/dev/null || { echo "parse-server did not answer; see /var/tmp/bloodtype-parse-server.log" >&2; exit 1; }
echo "Parse server up at http://127.0.0.1:1337/parse"
