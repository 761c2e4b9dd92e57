#!/usr/bin/env bash
# The start: builds the app, runs the stand-ins of stubs/ on 127.0.0.1 (backend and AI model APIs) and
# launches MainActivity under Robolectric, then prints the texts of the screen it reaches.
# PORT (8787) and CONFIG (stubs/server/standins.json) choose the stand-ins' port and file.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8787}
CONFIG=${CONFIG:-stubs/server/standins.json}
mvn -q -B test-compile
java stubs/server/com/alvoro/stubs/StandIns.java "$PORT" "$CONFIG" &
stand_ins=$!
trap 'kill $stand_ins 2>/dev/null || true' EXIT
for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break; sleep 0.2; done
mvn -q -B surefire:test -Dtest=StartApp -Dalvoro.backend.url="http://127.0.0.1:$PORT" "$@"
