#!/usr/bin/env bash
# Stops the stand-in SolrCloud started by stubs/solr-start.sh, by the PID in .run/solr.pid only.
set -euo pipefail
cd "$(dirname "$0")/.."

PID_FILE=.run/solr.pid
if [ ! -f "$PID_FILE" ]; then
  echo "No $PID_FILE: Solr launcher not started by solr-start.sh"
  exit 0
fi
PID="$(cat "$PID_FILE")"
if kill -0 "$PID" 2>/dev/null; then
  kill "$PID"
  for ((i = 0; i < 60; i++)); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  if kill -0 "$PID" 2>/dev/null; then
    echo "PID $PID still running after 60s; sending KILL" >&2
    kill -9 "$PID" 2>/dev/null || true
  fi
  echo "Solr launcher stopped (PID $PID)"
else
  echo "Solr launcher (PID $PID) was not running"
fi
rm -f "$PID_FILE"
