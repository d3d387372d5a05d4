#!/usr/bin/env bash
# Builds the app and runs every test, from a clean clone: ./build.sh   (extra args go to mvn)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v python3 >/dev/null ||
   [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  if [ "$(id -u)" = 0 ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res python3
  else
    echo "need: sudo apt-get install aapt android-framework-res python3" >&2; exit 1
  fi
fi
# 1. the Maven core extension that .mvn/extensions.xml loads (it must be in ~/.m2 before Maven reads the app)
mvn -q -B -f build/aar-classpath-extension/pom.xml install
# 2. the app and its tests
mvn -B test "$@"
