#!/usr/bin/env bash
# Stops the Java servers that servers/start.sh started (MariaDB and Redis stay up).
for f in /tmp/security-servers/*.pid; do
    [ -e "$f" ] && kill "$(cat "$f")" 2>/dev/null
    rm -f "$f"
done
true
