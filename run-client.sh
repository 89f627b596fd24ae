#!/usr/bin/env bash
# Starts one FriendMod game client in the stand-in host (stubs/), typed commands on standard input.
# Usage: ./run-client.sh <player name> [backend URL]   (build first: see README)
set -euo pipefail
cd "$(dirname "$0")"
name=${1:?player name}
backend=${2:-${FRIENDMOD_BACKEND_URL:-http://127.0.0.1:8787}}
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Dfriendmod.backendUrl="$backend" \
	-Dfriendmod.geyserJar="$PWD/stubs/target/friendmod-stubs-1.0.0-geyser.jar" \
	-cp "target/classes:$(cat target/classpath.txt)" \
	net.fabricmc.loader.impl.launch.knot.KnotClient --gameDir "run/$name" --username "$name"
