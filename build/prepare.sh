#!/usr/bin/env bash
# Build step run by Maven in generate-sources: the source tree, the AAR classes, aapt's R classes and resource APK.
# Usage: bash build/prepare.sh <build dir> <excluded-sources list> <exclude|include pending> <framework-res.apk>
set -euo pipefail
B=$1 EXCL=$2 PENDING=$3 FW=$4
mkdir -p "$B"
python3 build/prepare.py "$B" "$EXCL" "$PENDING" "$FW"
