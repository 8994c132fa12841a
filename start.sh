#!/usr/bin/env bash
# Starts the app the way a user does (see README): builds it, then runs start.AppStart, which starts the stub
# backend, points the app's server setting at it, launches MobileIDActivity in Robolectric and writes the screen
# it routes to and the app's log to build/app/target/start/.  Options: DEVICE=<mobile id> SECONDS_TO_RUN=<cap>
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
cd build/app
mvn -B -q exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
  -Dexec.args="-Xmx3g -Drobolectric.usePreinstrumentedJars=false -Ddevice=${DEVICE:-1234567890} ${SECONDS_TO_RUN:+-Dseconds=$SECONDS_TO_RUN} -cp %classpath start.AppStart"
