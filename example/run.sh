#!/usr/bin/env bash
# Runs the hag example against the servers of servers/start.sh.
# Usage: bash example/run.sh [entity] [type]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests -pl example -am
mvn -B -q -pl example dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp "example/src/main/resources:example/target/classes:$(cat example/target/cp.txt)" com.ixtavan.yunying.hag.example.HagExample "$@"
