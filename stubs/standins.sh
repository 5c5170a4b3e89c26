#!/usr/bin/env bash
# Stands in for the outside network: starts every stand-in server (stubs/serve.py) inside a
# network namespace at 198.51.100.10 (a documentation range; 203.0.113.10 or 192.0.2.10 when that
# one is already in use here), reached through a veth pair whose host side is .1, on 443 (HTTPS,
# one self-signed certificate naming every host) and 80. Makes a hosts file and a trust store for
# the JVM, exports the variables below, runs the command in the current folder, and tears it all
# down when the command ends. Nothing leaves the machine: the namespace has no other route.
#
#   stubs/standins.sh COMMAND [ARGS...]     (no command: serve until Ctrl-C)
#
# The command gets STANDIN_JVM_ARGS (pass it to the app's java), STANDIN_CURL (curl options that
# reach every host), STANDIN_ADDR, STANDIN_RUN, STANDIN_CERT, STANDIN_OUTBOX (e-mailed codes),
# OSM_RELAY_REPLY_FILE (relay answers) and OSM_REPLY_FILE (the chat engine stand-in's answers).
# Admin for the fee Dome: STANDIN_ADMIN (default "admin"). Needs root.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
export STANDIN_RUN=${STANDIN_RUN:-$HERE/run}
NS=${STANDIN_NS:-freedome-standins}
VETH=fdsa0
NAMES="coordinator.example content.example html.duckduckgo.com lite.duckduckgo.com www.bing.com
 docs.example.org api.github.com huggingface.co"

mkdir -p "$STANDIN_RUN"
exec 9>/tmp/freedome-standins.lock  # one set of stand-ins per machine: the names below are global
flock -n 9 || { echo "standins.sh: the stand-ins are already running on this machine" >&2; exit 1; }
command -v ip >/dev/null || { apt-get update -qq && apt-get install -y -qq iproute2 >/dev/null; }
command -v openssl >/dev/null || { apt-get update -qq && apt-get install -y -qq openssl >/dev/null; }
KEYTOOL=$(command -v keytool || echo "${JAVA_HOME:-/usr}/bin/keytool")
PY=/usr/bin/python3; [ -x "$PY" ] || PY=python3

SERVER=""
IDLE=""
cleanup() {
  set +e
  [ -n "$IDLE" ] && kill "$IDLE" 2>/dev/null
  [ -n "$SERVER" ] && kill "$SERVER" 2>/dev/null && wait "$SERVER" 2>/dev/null
  ip link del "$VETH" 2>/dev/null || true
  ip netns del "$NS" 2>/dev/null || true
}
trap cleanup EXIT
trap 'exit 130' INT
trap 'exit 143' TERM
cleanup  # a namespace left by a run that was killed
NET=${STANDIN_SUBNET:-}
for n in 198.51.100 203.0.113 192.0.2; do
  [ -n "$NET" ] && break
  ip -4 route show | grep -qF " $n." || ip -4 route show | grep -q "^$n\." || NET=$n
done
[ -n "$NET" ] || { echo "standins.sh: no free documentation range for the namespace" >&2; exit 1; }
export STANDIN_ADDR=$NET.10
HOST_ADDR=$NET.1

R=$STANDIN_RUN
SAN=$(printf 'DNS:%s,' $NAMES); SAN=${SAN%,}
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -keyout "$R/key.pem" -out "$R/cert.pem" \
  -subj "/CN=FreeDome stand-ins" -addext "subjectAltName=$SAN" 2>/dev/null
rm -f "$R/truststore.p12"
"$KEYTOOL" -importcert -noprompt -alias freedome-standins -file "$R/cert.pem" \
  -keystore "$R/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
{ echo "127.0.0.1 localhost $(hostname)"; echo "::1 localhost"; echo "$STANDIN_ADDR" $NAMES; } > "$R/hosts"
: > "$R/outbox.txt"

ip netns add "$NS"
ip link add "$VETH" type veth peer name fdsa1
ip link set fdsa1 netns "$NS"
ip addr add "$HOST_ADDR/24" dev "$VETH"
ip link set "$VETH" up
ip netns exec "$NS" ip addr add "$STANDIN_ADDR/24" dev fdsa1
ip netns exec "$NS" ip link set fdsa1 up
ip netns exec "$NS" ip link set lo up

export STANDIN_CERT=$STANDIN_RUN/cert.pem
export STANDIN_OUTBOX=$STANDIN_RUN/outbox.txt
export OSM_RELAY_REPLY_FILE=${OSM_RELAY_REPLY_FILE:-$STANDIN_RUN/relay_reply.txt}
export OSM_REPLY_FILE=${OSM_REPLY_FILE:-$STANDIN_RUN/chat_reply.txt}
export STANDIN_JVM_ARGS="-Djdk.net.hosts.file=$STANDIN_RUN/hosts -Djavax.net.ssl.trustStore=$STANDIN_RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
STANDIN_CURL="--cacert $STANDIN_CERT"
for n in $NAMES; do STANDIN_CURL="$STANDIN_CURL --resolve $n:443:$STANDIN_ADDR --resolve $n:80:$STANDIN_ADDR"; done
export STANDIN_CURL

ip netns exec "$NS" "$PY" "$HERE/serve.py" > "$STANDIN_RUN/serve.log" 2>&1 &
SERVER=$!
for i in $(seq 101); do
  (exec 3<>"/dev/tcp/$STANDIN_ADDR/443") 2>/dev/null && break
  if [ "$i" = 101 ] || ! kill -0 "$SERVER" 2>/dev/null; then
    echo "standins.sh: the servers did not come up" >&2; cat "$STANDIN_RUN/serve.log" >&2; exit 1
  fi
  sleep 0.1
done
cat >&2 <<EOF
stand-ins up at $STANDIN_ADDR (log: $STANDIN_RUN/serve.log): $(echo $NAMES)
export STANDIN_JVM_ARGS="$STANDIN_JVM_ARGS"
export STANDIN_OUTBOX=$STANDIN_OUTBOX OSM_RELAY_REPLY_FILE=$OSM_RELAY_REPLY_FILE OSM_REPLY_FILE=$OSM_REPLY_FILE
EOF
if [ $# -eq 0 ]; then
  echo "serving until Ctrl-C (or SIGTERM)" >&2
  sleep infinity & IDLE=$!
  wait "$IDLE"
  exit 0
fi
set +e
"$@"
exit $?
