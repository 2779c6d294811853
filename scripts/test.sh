#!/bin/bash
# Runs the tests against a private MariaDB (port 3307 or TEST_DB_PORT, data in target/mariadb), started here and
# stopped at the end.
set -e
export TEST_DB_PORT=${TEST_DB_PORT:-3307}
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update && apt-get install -y mariadb-server
fi
export PATH="$PATH:/usr/sbin"
D="$PWD/target/mariadb"
rm -rf "$D" && mkdir -p "$D"
mariadb-install-db --no-defaults --datadir="$D" --user=root --auth-root-authentication-method=normal >"$D.install.log" 2>&1
mariadbd --no-defaults --datadir="$D" --socket="$D/sock" --port=$TEST_DB_PORT --bind-address=127.0.0.1 --user=root \
    --lower_case_table_names=1 >"$D.log" 2>&1 &
DBPID=$!
trap 'kill $DBPID 2>/dev/null || true' EXIT
for i in $(seq 1 60); do
    mariadb --no-defaults -h127.0.0.1 -P$TEST_DB_PORT -uroot -e "select 1" >/dev/null 2>&1 && break
    sleep 1
done
kill -0 $DBPID || { cat "$D.log"; exit 1; }
set +e
mvn -B test "$@"
RC=$?
kill $DBPID
wait $DBPID 2>/dev/null
exit $RC
