#!/usr/bin/env bash
# Compiles the main sources into target-<name>/ and prints the compiler's errors, one line each.
# Usage: bash build/compile.sh <name> [all]   (all: the files marked pending in build/excluded.txt are compiled too)
set -u
cd "$(dirname "$0")/.."
name=${1:?name}; mode=exclude; [ "${2:-}" = all ] && mode=include
PREPARE_SOFT=1 mvn -o -Dbuild.dir="target-$name" -Dsrc.pending=$mode -Dmaven.test.skip=true compile >"/tmp/compile-$name.log" 2>&1
rc=$?
sed 's/\x1b\[[0-9;]*m//g' "/tmp/compile-$name.log" | grep -E "^\[ERROR\] (file:|/)|^e: |error:|aapt failed|resource ids differ|^R.java|^(color|drawable|string|style|xml|mipmap)\." |
  sed "s|^\[ERROR\] ||; s|file://||; s|$PWD/target-$name/src-main/com/gardato/arnavisensorconfigurator/|PKG/|; s|$PWD/target-$name/src-main/||" | awk '!seen[$0]++' | head -${LINES_MAX:-400}
echo "compile rc=$rc (full log: /tmp/compile-$name.log)"
exit $rc
