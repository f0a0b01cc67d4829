#!/usr/bin/env bash
# Compiles everything into target-<name>/ and runs tests there. Usage: bash build/test.sh <name> [maven args, e.g. -Dtest=X]
set -u
cd "$(dirname "$0")/.."
name=${1:?name}; shift
mvn -o -Dbuild.dir="target-$name" test "$@" >"/tmp/test-$name.log" 2>&1
rc=$?
grep -E "^e: |ERROR|Tests run:|FAIL" "/tmp/test-$name.log" | sed "s|file://$PWD/target-$name/src-main/||" | head -${LINES_MAX:-200}
echo "test rc=$rc (full log: /tmp/test-$name.log)"
exit $rc
