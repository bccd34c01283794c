#!/usr/bin/env bash
# Starts the stand-in servers (stubs/server) on loopback and runs example/ExampleRun under Robolectric.
# Needs the setup of the README (aapt, android-framework-res, ping, /system/bin/logcat).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-18443}
out=${EXAMPLE_OUT:-/tmp/transceiver-example}
rm -rf "$out"
mkdir -p "$out/store" "$out/keys" /tmp/logcat
sed -e "s/@PORT@/$port/g" -e "s/@TCP_PORT@/$((port + 1))/g" example/tasks.json > "$out/tasks.json"

java stubs/server/StubServer.java "$port" "$out/tasks.json" "$out/store" example "$out/keys" > "$out/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 100); do grep -q READY "$out/server.log" && break; sleep 0.2; done
grep -q READY "$out/server.log" || { cat "$out/server.log"; exit 1; }

# the app's log also goes to the logcat stand-in's main buffer, which the syslog task captures
mvn -q -Pexample test -Dstub.argLine="-Dexample.port=$port -Drobolectric.logging=/tmp/logcat/main.log \
 -Djavax.net.ssl.trustStore=$out/keys/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"

echo "== stand-in server =="
cat "$out/server.log"
echo "== uploads stored in $out/store =="
for f in "$out"/store/*; do echo "$f: $(jar tf "$f" | tr "\n" " ")"; done
