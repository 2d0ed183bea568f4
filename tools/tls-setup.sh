#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-test-resources. Writes into $TLS_DIR (target/tls):
#   hosts            - JDK hosts file for -Djdk.net.hosts.file (replaces ALL name resolution of the test JVM)
#   server.p12       - stub server key pair, CN=sizing.example, SAN dns:sizing.example (self-signed)
#   server.crt       - its certificate (PEM)
#   truststore.p12   - that certificate only, for -Djavax.net.ssl.trustStore
# Idempotent: keys are made once per target/ (mvn clean regenerates them).
set -euo pipefail
: "${TLS_DIR:?}"
HOST="${TLS_HOST:-sizing.example}"
IP="${TLS_IP:-127.0.0.1}"   # the loopback address the stub listens on
PASS="${TLS_PASS:-changeit}"
mkdir -p "$TLS_DIR"


printf "127.0.0.1 localhost\n%s %s\n" "$IP" "$HOST" > "$TLS_DIR/hosts"

if [ ! -f "$TLS_DIR/server.p12" ] || [ ! -f "$TLS_DIR/truststore.p12" ]; then
  rm -f "$TLS_DIR/server.p12" "$TLS_DIR/server.crt" "$TLS_DIR/truststore.p12"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$HOST" -ext "SAN=dns:$HOST" \
    -storetype PKCS12 -keystore "$TLS_DIR/server.p12" -storepass "$PASS" -keypass "$PASS"
  keytool -exportcert -rfc -alias stub -keystore "$TLS_DIR/server.p12" -storepass "$PASS" -file "$TLS_DIR/server.crt"
  keytool -importcert -noprompt -alias stub -file "$TLS_DIR/server.crt" \
    -storetype PKCS12 -keystore "$TLS_DIR/truststore.p12" -storepass "$PASS"
  echo "tls-setup: new key pair for $HOST in $TLS_DIR"
fi
