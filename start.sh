#!/usr/bin/env bash
# Starts the app (MainActivity under Robolectric) against the stubs on 127.0.0.1:PORT: ./start.sh [PORT]
# Type one command a line (tap TEXT | type FIELD=TEXT | back | wait | quit); Ctrl-D also quits.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${1:-8765}
./build.sh -q -DskipTests </dev/null
mkdir -p target/start
rm -f target/start/commands && mkfifo target/start/commands
python3 stubs/campus_stub.py --port "$PORT" 2>target/start/stub.log &
echo $! > target/start/stub.pid
trap 'kill $(cat target/start/stub.pid) 2>/dev/null || true; rm -f target/start/commands' EXIT
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dieesspp.moodle.url="http://127.0.0.1:$PORT/moodle/" -Dieesspp.gestor.url="http://127.0.0.1:$PORT/gestor" &
APP=$!
exec 3>target/start/commands
cat >&3 || true
echo quit >&3 2>/dev/null || true
wait $APP
