#!/usr/bin/env bash
# Starts the stand-in SolrCloud (stubs/solr-launcher) in the background for local runs and tests.
# ZooKeeper listens on 127.0.0.1:${SOLR_ZK_PORT:-9983}; the apps use
# sandi.solr.zookeeper.hosts=127.0.0.1:9983/solr. PID in .run/solr.pid, log in .run/solr.log.
# Optional: SOLR_ZK_PORT, SOLR_NODES (1 or 2), SOLR_START_TIMEOUT (seconds, default 120).
set -euo pipefail
cd "$(dirname "$0")/.."

PORT="${SOLR_ZK_PORT:-9983}"
NODES="${SOLR_NODES:-1}"
TIMEOUT="${SOLR_START_TIMEOUT:-120}"
DIR=stubs/solr-launcher
PID_FILE=.run/solr.pid
LOG=.run/solr.log
mkdir -p .run

if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo "Solr launcher already running (PID $(cat "$PID_FILE"))"
  exit 0
fi

if [ ! -f "$DIR/target/classpath.txt" ] || [ -n "$(find "$DIR/src" "$DIR/pom.xml" -newer "$DIR/target/classpath.txt")" ]; then
  echo "Building $DIR ..."
  mvn -q -B -f "$DIR/pom.xml" package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
  touch "$DIR/target/classpath.txt"
fi

CP="$DIR/target/classes:$(cat "$DIR/target/classpath.txt")"
nohup java -Xmx384m -Dsolr.log.dir=.run -cp "$CP" sandi.stubs.SolrLauncher "$PORT" "$NODES" > "$LOG" 2>&1 &
PID=$!
echo "$PID" > "$PID_FILE"

for ((i = 0; i < TIMEOUT; i++)); do
  if grep -q "SOLR READY" "$LOG"; then
    grep "SOLR READY" "$LOG"
    echo "PID $PID, log $LOG"
    exit 0
  fi
  if ! kill -0 "$PID" 2>/dev/null; then
    echo "Solr launcher exited before it was ready; last lines of $LOG:" >&2
    tail -n 20 "$LOG" >&2
    rm -f "$PID_FILE"
    exit 1
  fi
  sleep 1
done
echo "Solr launcher not ready after ${TIMEOUT}s; stopping PID $PID" >&2
kill "$PID" 2>/dev/null || true
rm -f "$PID_FILE"
exit 1
