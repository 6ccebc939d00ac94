#!/usr/bin/env bash
# The project's test command: starts the servers the tests need, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash ops/services.sh
mvn -B install
