#!/usr/bin/env bash
# The start command: starts the forecast stand-in on 127.0.0.1 and runs the app in its host
# (Robolectric launches the launcher activity through the manifest, and the host runs the
# services that the app starts); saves a screenshot under target/screenshots/ and prints where.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8089}
mvn -q -B test-compile
java -cp target/classes ru.privara.standin.ForecastServer "$port" &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=AppStart \
    -Dprivara.forecast.url="http://127.0.0.1:$port" -Dprivara.version.url="http://127.0.0.1:$port/android_checkversion.html" 2>&1 | grep -v '^\[Robolectric\] WARN\|^WARN: \|^Intent = '
