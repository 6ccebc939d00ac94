#!/usr/bin/env bash
# Starts the stand-in of the hag admin REST server (HagAdminServer) in the foreground, with the
# settings of stubs/src/main/resources/hag-admin-server.properties (MariaDB and ZooKeeper of
# servers/start.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never install -DskipTests -pl stubs -am
mvn -B -q -Dstyle.color=never -pl stubs dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "stubs/target/classes:$(cat stubs/target/cp.txt)" com.ixtavan.yunying.hag.adminserver.HagAdminServer
