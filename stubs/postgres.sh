#!/usr/bin/env bash
# Stand-in database server: a throwaway PostgreSQL cluster that serves the DB2 LUW and SQL Server
# data sources (see belvidor.realtime.sdk.jdbc.DataSourceFactory). It is neither DB2 nor SQL Server.
#
# Usage: stubs/postgres.sh start [dir]    starts a cluster in dir (default: a new temporary
#                                         directory) and prints "dir port" on standard output
#        stubs/postgres.sh stop dir       stops the cluster and removes dir
#
# The server listens on 127.0.0.1 only, on port $PGPORT (default 55432; give a free one when
# several clusters may run at once). It has the databases "installfw" and "master" (a SQL Server
# data source's server connection) and the superuser
# "installfw" with password "installfw" (TCP connections need the password, so a wrong one is
# refused). It uses the newest Debian binaries (/usr/lib/postgresql/<version>/bin); as root the
# server runs as the user postgres.
#
# An install file reaches it with a DB2 LUW data source, e.g. (run Main with -Dpg.port=<port>):
#   <datasource name="db" type="db2luw" server="127.0.0.1" port="${pg.port}" database="installfw"
#               schema="app" username="installfw" password="installfw"/>
# The schema must exist (CREATE SCHEMA app); each test uses a schema of its own. The first
# connection to the database loads the DB2 catalog views (db2-compat.sql) when schema syscat is
# missing. A SQL Server data source (type="sqlserver", no schema) works in schema public, and its
# first connection to a database loads the SQL Server catalog (sqlserver-compat.sql, schema sys).
# In JUnit tests use belvidor.realtime.sdk.installfw.PostgreSQL (src/test), which starts
# one cluster per JVM on a free port and stops it at exit.
set -euo pipefail

command=${1:-}
bin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
[ -x "$bin/initdb" ] || { echo "postgres.sh: no PostgreSQL binaries in /usr/lib/postgresql" >&2; exit 2; }

as_server() {
	if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

case "$command" in
start)
	port=${PGPORT:-55432}
	dir=${2:-$(mktemp -d /tmp/installfw-pg.XXXXXX)}
	mkdir -p "$dir"
	chmod 755 "$dir"
	[ "$(id -u)" = 0 ] && chown postgres "$dir"
	echo installfw > "$dir/pwfile"
	as_server "$bin/initdb" -D "$dir/data" -U installfw --pwfile="$dir/pwfile" -A scram-sha-256 --auth-local=trust \
		-E UTF8 --no-locale >"$dir/initdb.log" 2>&1 || { cat "$dir/initdb.log" >&2; exit 1; }
	as_server "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w -t 60 \
		-o "-h 127.0.0.1 -p $port -k $dir -c fsync=off -c full_page_writes=off" start >/dev/null \
		|| { cat "$dir/server.log" >&2; exit 1; }
	as_server "$bin/createdb" -h "$dir" -p "$port" -U installfw installfw
	as_server "$bin/createdb" -h "$dir" -p "$port" -U installfw master
	echo "$dir $port"
	;;
stop)
	dir=${2:?postgres.sh stop needs the directory}
	[ -d "$dir/data" ] && as_server "$bin/pg_ctl" -D "$dir/data" -m immediate -w stop >/dev/null 2>&1 || true
	rm -rf "$dir"
	;;
*)
	echo "usage: $0 start [dir] | stop dir" >&2
	exit 2
	;;
esac
