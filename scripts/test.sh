#!/usr/bin/env bash
# Builds the library and runs its tests against Redis servers on loopback:
# a standalone server on 6379 and a three-master cluster on 7000-7002.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v redis-server >/dev/null || ! command -v redis-cli >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server redis-tools
fi

work=$(mktemp -d)
for port in 6379 7000 7001 7002; do
    if ! redis-cli -p "$port" ping >/dev/null 2>&1; then
        mkdir -p "$work/$port"
        cluster=()
        [ "$port" = 6379 ] || cluster=(--cluster-enabled yes --cluster-config-file "$work/$port/nodes.conf")
        redis-server --bind 127.0.0.1 --port "$port" --dir "$work/$port" --save '' --appendonly no \
            --daemonize yes "${cluster[@]}"
    fi
done
for port in 6379 7000 7001 7002; do
    for _ in $(seq 50); do redis-cli -p "$port" ping >/dev/null 2>&1 && break; sleep 0.1; done
done
if ! redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok'; then
    redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes
    for _ in $(seq 100); do redis-cli -p 7000 cluster info | grep -q 'cluster_state:ok' && break; sleep 0.2; done
fi

mvn -B verify
