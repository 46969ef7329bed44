#!/usr/bin/env bash
# Runs one adapter operation through the host stand-in (standin.AdapterHost), building first when
# a source is newer than the last build:
#   stubs/run.sh <adapter class> <operation> [name=value ...] [--input=FILE]
# https goes to standin.GoogleCloudStandIn on port STANDIN_PORT (8085), Bigtable to the emulator
# on BIGTABLE_PORT (8086); xstore:/ and x4db:/ addresses are files below STANDIN_STORE (.).
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
if [ ! -f "$root/target/classpath" ] || [ -n "$(find "$root/src/main" "$root/stubs/java" "$root/pom.xml" -newer "$root/target/classpath" -print -quit)" ]; then
  (cd "$root" && mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath && touch target/classpath) >&2
fi
export BIGTABLE_EMULATOR_HOST="${BIGTABLE_EMULATOR_HOST:-localhost:${BIGTABLE_PORT:-8086}}"
exec java -Djava.protocol.handler.pkgs=standin -Djava.util.logging.config.file="$root/stubs/logging.properties" --add-opens java.base/java.nio=ALL-UNNAMED -Dstandin.port="${STANDIN_PORT:-8085}" \
  -Dstandin.bigtable.port="${BIGTABLE_PORT:-8086}" -Dstandin.store="${STANDIN_STORE:-.}" \
  -cp "$root/target/classes:$(cat "$root/target/classpath")" "${MAIN:-standin.AdapterHost}" "$@"
