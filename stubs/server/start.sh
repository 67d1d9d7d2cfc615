#!/bin/bash
# Starts the ID-check web service's stand-in (IdCheckServer.java) in the background on 127.0.0.1:443,
# first making its TLS key stubs/server/keystore.p12 if it is missing, and waits until it answers.
# "start.sh stop" stops it. Its pid and log are in stubs/server/state/ (server.pid, server.log).
set -e
cd "$(dirname "$0")/../.."
S=stubs/server
PID=$S/state/server.pid
HOSTS=$(cut -d" " -f2- $S/hosts)

if [ "$1" = stop ]; then
    if [ -f $PID ]; then
        kill "$(cat $PID)" 2>/dev/null || true
        while kill -0 "$(cat $PID)" 2>/dev/null; do sleep 0.2; done
        rm -f $PID
    fi
    exit 0
fi

if [ -f $PID ] && kill -0 "$(cat $PID)" 2>/dev/null; then
    echo "The service stand-in already runs (pid $(cat $PID))."
    exit 0
fi
if [ ! -f $S/keystore.p12 ]; then
    keytool -genkeypair -alias idcheck -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=mobile-api.example" \
        -storetype PKCS12 -keystore $S/keystore.p12 -storepass changeit \
        -ext "SAN=$(echo $HOSTS | sed 's/[^ ]*/dns:&/g; s/ /,/g')"
fi
mkdir -p $S/state
java $S/IdCheckServer.java > $S/state/server.log 2>&1 &
echo $! > $PID
for i in $(seq 1 150); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
        echo "The service stand-in runs on 127.0.0.1:443 (pid $(cat $PID), log $S/state/server.log)."
        exit 0
    fi
    if ! kill -0 "$(cat $PID)" 2>/dev/null; then break; fi
    sleep 0.2
done
cat $S/state/server.log >&2
echo "The service stand-in did not start." >&2
rm -f $PID
exit 1
