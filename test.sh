#!/usr/bin/env bash
# Builds everything and runs all tests: starts the Solr launcher and the model-services stand-in
# from stubs/, runs the Maven build with its tests, and stops both (by PID) when done.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p .run

stop() {
  [ -f .run/models.pid ] && kill "$(cat .run/models.pid)" 2>/dev/null || true
  rm -f .run/models.pid
  bash stubs/solr-stop.sh
}
trap stop EXIT

bash stubs/solr-start.sh
java stubs/model-services/ModelServices.java 8090 > .run/models.log 2>&1 &
echo $! > .run/models.pid
for ((i = 0; i < 60; i++)); do
  grep -q "READY" .run/models.log && break
  kill -0 "$(cat .run/models.pid)" 2>/dev/null || { cat .run/models.log >&2; exit 1; }
  sleep 1
done
grep "READY" .run/models.log

mvn -B install "$@"
