#!/usr/bin/env bash
# Runs the real agent against the stand-ins, without the real reader gateway server or hardware
# (not part of the product): builds the agent jar if missing, compiles stubs/src, starts the
# reader gateway stand-in on 127.0.0.1, lays out a fresh run folder (server.txt pointing at the
# stand-in, reader files copied from stubs/sample/readers) and starts DesktopMain from it, under
# xvfb-run when there is no DISPLAY. The gateway is stopped when the agent exits.
#
# Usage: stubs/start.sh [v1|v2]
# Environment: GW_PORT (default 0 = any free port), RUN_DIR (default stubs/run), CID (default 7),
#              MIN_VERSION (default 3.0), HOLD_SECONDS (default 2).
set -euo pipefail

mode="${1:-v1}"
case "$mode" in
  v1|v2) ;;
  *) echo "usage: $0 [v1|v2]" >&2; exit 2 ;;
esac

root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
cd "$root"
run="${RUN_DIR:-$root/stubs/run}"
mkdir -p "$(dirname "$run")"
run="$(cd "$(dirname "$run")" && pwd)/$(basename "$run")"
classes="$root/stubs/target/classes"
jar="$root/target/intertool-agent.jar"

if [ ! -f "$jar" ]; then
  echo "Building the agent jar (mvn -B -q -DskipTests package)..."
  mvn -B -q -DskipTests package
fi
[ -f "$jar" ] || { echo "no $jar after the build" >&2; exit 1; }
[ -f "$root/stubs/pcsc.security" ] || { echo "missing stubs/pcsc.security (PC/SC stand-in)" >&2; exit 1; }
[ -d "$root/stubs/sample/readers" ] || { echo "missing stubs/sample/readers" >&2; exit 1; }

rm -rf "$classes"
mkdir -p "$classes"
find "$root/stubs/src" -name '*.java' -print0 | xargs -0 javac --release 17 -d "$classes"

# Fresh run folder with the sample readers.
rm -rf "$run"
mkdir -p "$run/dumps"
cp -r "$root/stubs/sample/readers" "$run/readers"

# The SAM serial is ATR bytes 12-15 of the reader file whose first content line is "sam".
sam=""
for f in "$run"/readers/*; do
  [ -f "$f" ] || continue
  first="$(sed -e 's/#.*//' "$f" | awk 'NF { print tolower($1); exit }')"
  if [ "$first" = "sam" ]; then
    atr="$(sed -e 's/#.*//' "$f" | awk 'tolower($1) == "atr" { $1 = ""; print; exit }' | tr -d ' \t\r' | tr 'a-f' 'A-F')"
    if [ "${#atr}" -ge 32 ]; then
      sam="${atr:24:8}"
      break
    fi
  fi
done
[ -n "$sam" ] || { echo "no SAM with a 16+ byte ATR in stubs/sample/readers" >&2; exit 1; }

# Start the gateway stand-in and read its port from its first line.
gwlog="$run/gateway.log"
java -cp "$classes" standin.gateway.GatewayStandIn \
  --port "${GW_PORT:-0}" --sam "$sam=${CID:-7}" --min-version "${MIN_VERSION:-3.0}" \
  --dumps "$run/dumps" --hold-seconds "${HOLD_SECONDS:-2}" >"$gwlog" 2>&1 &
gwpid=$!
trap 'kill "$gwpid" 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
port=""
for _ in $(seq 1 100); do
  port="$(sed -n 's#^reader gateway stand-in listening on http://127.0.0.1:\([0-9]*\)$#\1#p' "$gwlog")"
  [ -n "$port" ] && break
  kill -0 "$gwpid" 2>/dev/null || { cat "$gwlog" >&2; exit 1; }
  sleep 0.1
done
[ -n "$port" ] || { echo "gateway stand-in did not start" >&2; cat "$gwlog" >&2; exit 1; }
url="http://127.0.0.1:$port"
echo "$url" >"$run/gateway.url"

{
  echo "version,1,"
  echo "server,$url,"
  echo "root_dir,gw,"
  echo "uri_get_len_max,2000,"
  echo "verbose"
  if [ "$mode" = v2 ]; then echo "transport_v2"; fi
} >"$run/server.txt"

echo "Reader gateway stand-in: $url ($mode, SAM $sam -> cid ${CID:-7}), log in $gwlog"
echo "Run folder: $run (dumps in $run/dumps)"
echo "Send a command:  stubs/send.sh 2 255:00"
echo "            or:  curl -sG '$url/operator/command' --data-urlencode msg=2 --data-urlencode arg=255:00"
echo "Gateway log:     curl -s $url/operator/log"

cmd=(java "-Djava.security.properties=$root/stubs/pcsc.security"
  -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn
  "-Dstandin.pcsc.readers=$run/readers"
  -cp "$jar:$classes" com.quavezo.intertool.desktop.DesktopMain)
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { echo "no DISPLAY and no xvfb-run (apt-get install xvfb)" >&2; exit 1; }
  cmd=(xvfb-run -a "${cmd[@]}")
fi
set +e
(cd "$run" && "${cmd[@]}")
rc=$?
echo "Agent exited ($rc); stopping the gateway stand-in."
exit "$rc"
