#!/usr/bin/env bash
# Build step run by Maven in generate-sources: the source tree, the AAR classes, aapt's R classes and resource APK.
# Usage: bash build/prepare.sh <build dir> <excluded-sources list> <exclude|include pending> <framework-res.apk>
#        <debug|release> <AppMetrica key (release)>
set -euo pipefail
mkdir -p "$1"
python3 build/prepare.py "$@"
