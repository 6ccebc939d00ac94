#!/usr/bin/env bash
# Starts, on this machine, the servers that the example and the databus program talk to:
# MariaDB (binlog on) and Redis (ops/services.sh), then ZooKeeper, Kafka and the canal server
# (CanalLauncher) from Maven Central.
# Logs go to /tmp/security-servers. Stop them with: bash servers/stop.sh
set -euo pipefail
cd "$(dirname "$0")/.."
bash ops/services.sh
mkdir -p /tmp/security-servers
mvn -B -q -Dstyle.color=never -f servers/pom.xml package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=servers/target/classes:$(cat servers/target/cp.txt)

wait_port() {
    for i in $(seq 1 60); do
        (echo > /dev/tcp/127.0.0.1/$1) 2>/dev/null && return 0
        sleep 1
    done
    echo "nothing listens on port $1, see /tmp/security-servers" >&2
    return 1
}

# start NAME PORT MAIN ARGS...: runs a Java server in the background unless the port answers
start() {
    local name=$1 port=$2; shift 2
    if ! (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then
        nohup java -cp "$CP" "$@" > /tmp/security-servers/$name.log 2>&1 &
        echo $! > /tmp/security-servers/$name.pid
    fi
    wait_port $port
    echo "$name is up on 127.0.0.1:$port"
}

start zookeeper 2181 org.apache.zookeeper.server.ZooKeeperServerMain servers/zookeeper.properties
start kafka 9092 kafka.Kafka servers/kafka.properties
start canal 11111 com.ixtavan.yunying.servers.CanalLauncher
