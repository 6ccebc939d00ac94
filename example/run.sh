#!/usr/bin/env bash
# Runs the hag example against the servers of servers/start.sh.
# Usage: bash example/run.sh [entity] [type] [watch]
#        bash example/run.sh admin [tokenId] [token]    (the admin calls, against stubs/admin-server.sh)
set -euo pipefail
cd "$(dirname "$0")/.."
MAIN=com.ixtavan.yunying.hag.example.HagExample
if [ "${1:-}" = admin ]; then
    MAIN=com.ixtavan.yunying.hag.example.HagAdminExample
    shift
fi
mvn -B -q -Dstyle.color=never install -DskipTests -pl example -am
mvn -B -q -Dstyle.color=never -pl example dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp "example/src/main/resources:example/target/classes:$(cat example/target/cp.txt)" $MAIN "$@"
