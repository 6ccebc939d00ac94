#!/usr/bin/env bash
# Installs (from Debian's packages) and starts the servers this project runs against on this
# machine: MariaDB with the yunying schema, and Redis.
# Usage: bash ops/services.sh
set -euo pipefail
cd "$(dirname "$0")/.."

need=()
for package in mariadb-server mariadb-client redis-server; do
    dpkg -s $package >/dev/null 2>&1 || need+=($package)
done
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

cp ops/mariadb.cnf /etc/mysql/mariadb.conf.d/99-security.cnf
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi
for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb < 006_dao/src/main/resources/yunying.sql
mariadb < ops/users.sql

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes >/dev/null
fi
for i in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
echo "MariaDB and Redis are up on 127.0.0.1"
