#!/bin/bash
# The start command: runs the app under Robolectric from the launcher (src/test/java/flipboard/start/AppStart.kt)
# against the stand-in server (stubs/server) on loopback, prints the screen reached and writes its PNG.
# Options: --tablet | --size <qualifiers>; --returning [--user EMAIL PASSWORD]; --url URL; --text TEXT;
# --png FILE (default <build dir>/start.png). The build dir is $BUILD_DIR (default target).
# A plain first launch goes on from the cover through the topic picker to home (start-1.png to start-3.png on the way).
set -e
cd "$(dirname "$0")/.."
BD=$(realpath -m "${BUILD_DIR:-target}")
props=("-Dstart.png=$BD/start.png")
while [ $# -gt 0 ]; do
  case $1 in
    --tablet) props+=(-Dstart.size=tablet) ;;
    --size) props+=("-Dstart.size=$2"); shift ;;
    --returning) props+=(-Dstart.returning=true) ;;
    --user) props+=("-Dstart.email=$2" "-Dstart.password=$3"); shift 2 ;;
    --url) props+=("-Dstart.url=$2"); shift ;;
    --text) props+=("-Dstart.text=$2"); shift ;;
    --png) props+=("-Dstart.png=$(realpath -m "$2")"); shift ;;
    *) echo "unknown option: $1" >&2; exit 2 ;;
  esac
  shift
done
mvn -q -B -Dbuild.dir="$BD" test-compile dependency:build-classpath -Dmdep.outputFile="$BD/start.classpath"
rm -f "$BD/server.port"
java -cp "$BD/classes:$(cat "$BD/start.classpath")" server.Server stubs/server/data "$BD/server.port" > "$BD/server.log" 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do [ -s "$BD/server.port" ] && break; sleep 0.1; done
[ -s "$BD/server.port" ] || { cat "$BD/server.log"; exit 1; }
mvn -q -B -Dbuild.dir="$BD" surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  "-Dstart.server=http://127.0.0.1:$(cat "$BD/server.port")/" "${props[@]}"
