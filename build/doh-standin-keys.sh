#!/bin/bash
# Test keys for the DoH stand-in (stubs/doh/DohStandIn.java): its key store (doh.p12) and a trust
# store holding its certificate (doh-trust.p12), which surefire hands the test JVM as
# javax.net.ssl.trustStore. Usage: doh-standin-keys.sh <target dir>. Made once per clean build.
set -e
dir="$1/doh-standin"
[ -f "$dir/doh-trust.p12" ] && exit 0
mkdir -p "$dir"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
"$keytool" -genkeypair -alias doh -keyalg EC -dname CN=cloudflare-dns.com -validity 30 \
    -ext SAN=dns:cloudflare-dns.com,dns:dns.google -storetype PKCS12 -keystore "$dir/doh.p12" -storepass standin
"$keytool" -exportcert -alias doh -keystore "$dir/doh.p12" -storepass standin -file "$dir/doh.crt"
"$keytool" -importcert -noprompt -alias doh -file "$dir/doh.crt" -storetype PKCS12 \
    -keystore "$dir/doh-trust.p12" -storepass standin
# The panel stand-in's certificate (build/standin-cert.sh) joins the same trust store.
"$keytool" -importcert -noprompt -alias panel -file "$1/panel-standin.crt" -storetype PKCS12 \
    -keystore "$dir/doh-trust.p12" -storepass standin
