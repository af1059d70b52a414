#!/usr/bin/env bash
# Starts the program: builds, starts the stand-ins (stubs/), launches MainActivity under
# Robolectric, follows it to the first screen it settles on, prints that screen's activity and
# visible texts and saves it as target/screen.png (src/test/java/com/milerix/ultra/AppRun.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false "$@"
