#!/usr/bin/env bash
# Starts the member-API stand-in and then the app under Robolectric (the Android host), through
# the manifest; prints what the first screen shows and writes target/start-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dstart.screenshot="$PWD/target/start-screen.png" -Dsurefire.useFile=false "$@"
