#!/usr/bin/env bash
# Runs the databus program (DatabusEngine.main) against the servers of servers/start.sh.
# Stop it with Ctrl-C or SIGTERM: it closes the Kafka producer, which flushes what it holds.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -Dstyle.color=never install -DskipTests -pl 001_dal -am
mvn -B -q -Dstyle.color=never -pl 001_dal dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "001_dal/target/classes:$(cat 001_dal/target/cp.txt)" com.ixtavan.yunying.databus.dal.DatabusEngine
