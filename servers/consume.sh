#!/usr/bin/env bash
# Prints the records of a Kafka topic (the databus program's topic is the schema name), key and
# value, with Kafka's console consumer from the servers' classpath. Usage: bash servers/consume.sh TOPIC [COUNT]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f servers/target/cp.txt ] || mvn -B -q -Dstyle.color=never -f servers/pom.xml package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "servers/target/classes:$(cat servers/target/cp.txt)" org.apache.kafka.tools.consumer.ConsoleConsumer \
    --bootstrap-server 127.0.0.1:9092 --topic "$1" --from-beginning --property print.key=true \
    --max-messages "${2:-10}" --timeout-ms 10000 2>/dev/null
