#!/usr/bin/env bash
# The start: builds the app and the stand-ins, then runs the console host (standins.ConsoleHost),
# which reads its commands, one a line, from standard input. Another main class may be named first:
# `bash stubs/console-host.sh standins.CleverbotExample` runs the Cleverbot library's example.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
  "${1:-standins.ConsoleHost}"
