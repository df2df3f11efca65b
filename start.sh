#!/usr/bin/env bash
# Starts the API stand-in on this machine, then the app's launcher activity under Robolectric against it;
# the screen it shows is written to app/target/start-screen.png. PORT picks the stand-in's port (default 8080).
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8080}
mvn -B -q install -DskipTests
mvn -B -q -f stubs/server/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/stubs/server/target/classpath.txt"
java -cp "stubs/server/target/classes:$(cat stubs/server/target/classpath.txt)" com.torrofen.stub.ApiServer "$port" &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q -f app/pom.xml surefire:test -Dtest=StartApp -Dapi.base.url="http://127.0.0.1:$port/api/"
