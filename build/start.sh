#!/usr/bin/env bash
# The start command: builds, then runs the app under Robolectric with the simulated sensors and the stub servers,
# reading commands from standard input (see README). Extra arguments go to java (e.g. -Dhost.deny=CAMERA).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -Dbuild.dir=target-host test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target-host/test-classpath.txt </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dmaven.repo.local="$HOME/.m2/repository" "$@" \
  -cp "target-host/test-classes:target-host/classes:$(cat target-host/test-classpath.txt)" \
  com.gardato.arnavisensorconfigurator.stubs.host.AppHost
