#!/usr/bin/env bash
# Run by Maven in generate-sources. Usage: standin-cert.sh <build dir>
# Makes the TLS key of the panel stand-in (stubs/standin/PanelServer) for its host names, and a
# trust store holding its certificate, which the test and run JVMs use (javax.net.ssl.trustStore).
set -euo pipefail
OUT="$1"; PASS=standin
KEY="$OUT/panel-standin.p12"; TRUST="$OUT/standin-truststore.p12"
[ -f "$KEY" ] && [ -f "$TRUST" ] && exit 0
mkdir -p "$OUT"; rm -f "$KEY" "$TRUST"
keytool -genkeypair -alias panel -keyalg RSA -keysize 2048 -validity 3650 -dname CN=panel-host.example \
  -ext SAN=dns:panel-host.example,dns:panel.example -keystore "$KEY" -storetype PKCS12 \
  -storepass $PASS -keypass $PASS
keytool -exportcert -alias panel -keystore "$KEY" -storepass $PASS -file "$OUT/panel-standin.crt"
keytool -importcert -noprompt -alias panel -file "$OUT/panel-standin.crt" -keystore "$TRUST" \
  -storetype PKCS12 -storepass $PASS
