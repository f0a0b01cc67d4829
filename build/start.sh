#!/usr/bin/env bash
# The start command: builds, then runs the app under Robolectric with the simulated sensors and the stub servers,
# reading commands from standard input (see README). Extra arguments go to java (e.g. -Dhost.deny=CAMERA).
# `bash build/start.sh release` builds and starts the release variant instead, with the AppMetrica key in
# $APPMETRICA_API_KEY (the test command's placeholder key if unset).
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target-host variant=()
if [ "${1:-}" = release ]; then
  shift
  dir=target-host-release variant=(-Prelease "-Dappmetrica.api.key=${APPMETRICA_API_KEY:-00000000-0000-4000-8000-000000000000}")
fi
mvn -q "${variant[@]}" -Dbuild.dir=$dir test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=$dir/test-classpath.txt </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dmaven.repo.local="$HOME/.m2/repository" "$@" \
  -cp "$dir/test-classes:$dir/classes:$(cat $dir/test-classpath.txt)" \
  com.gardato.arnavisensorconfigurator.stubs.host.AppHost
