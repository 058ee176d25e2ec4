#!/usr/bin/env bash
# Builds the player and starts it under Robolectric with the stand-in server on 127.0.0.1.
# Usage: bash stubs/start.sh [Poster|Trailer|SessionTimes]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=PlayerExample -Dsurefire.failIfNoSpecifiedTests=false \
    -Dcinemasign.display="${1:-Poster}" -DtrimStackTrace=false -Dsurefire.useFile=false
