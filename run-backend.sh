#!/usr/bin/env bash
# Starts the backend and relay stand-in (stubs/) on this machine.
# Usage: ./run-backend.sh [port] [relay port]   (build first: see README)
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "$(cat target/classpath.txt)" stubs.backend.BackendServer \
	--port "${1:-8787}" --relay-port "${2:-8788}" --data stubs/backend-data.json
