#!/usr/bin/env bash
# Builds the app and runs all tests under Robolectric; installs what the build needs where missing.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
mvn -B test "$@"
