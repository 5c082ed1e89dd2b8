#!/usr/bin/env bash
# Starts the member-API stand-in and then the app under Robolectric (the Android host), through
# the manifest; prints what the first screen shows and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
exec bash scripts/test.sh -q -Dtest=StartApp -Dstart.screenshot="$PWD/target/start-screen.png" "$@"
