#!/usr/bin/env bash
# Sends one operator command to the agent through the reader gateway stand-in started by
# stubs/start.sh (not part of the product) and prints the answer, e.g. "msg=4 res=9000,12".
#
# Usage: stubs/send.sh <msg> <arg> [cid]     e.g. stubs/send.sh 2 255:00
# The gateway address comes from GW_URL, else from <RUN_DIR or stubs/run>/gateway.url.
set -euo pipefail

[ $# -ge 2 ] || { echo "usage: $0 <msg> <arg> [cid]" >&2; exit 2; }
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
url="${GW_URL:-$(cat "${RUN_DIR:-$root/stubs/run}/gateway.url")}"
args=(--data-urlencode "msg=$1" --data-urlencode "arg=$2")
if [ $# -ge 3 ]; then args+=(--data-urlencode "cid=$3"); fi
curl -sS -G "$url/operator/command" "${args[@]}"
