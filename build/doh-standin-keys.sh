#!/bin/bash
# Test keys for the DoH stand-in (stubs/doh/DohStandIn.java): its key store (doh.p12), whose
# certificate is added to the stand-ins' trust store (standin-truststore.p12, made by
# standin-cert.sh), which the test and run JVMs use as javax.net.ssl.trustStore.
# Usage: doh-standin-keys.sh <target dir>. Made once per clean build.
set -e
dir="$1/doh-standin"; trust="$1/standin-truststore.p12"
keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
"$keytool" -list -alias doh -storetype PKCS12 -keystore "$trust" -storepass standin >/dev/null 2>&1 && exit 0
mkdir -p "$dir"; rm -f "$dir/doh.p12"
"$keytool" -genkeypair -alias doh -keyalg EC -dname CN=cloudflare-dns.com -validity 30 \
    -ext SAN=dns:cloudflare-dns.com,dns:dns.google -storetype PKCS12 -keystore "$dir/doh.p12" -storepass standin
"$keytool" -exportcert -alias doh -keystore "$dir/doh.p12" -storepass standin -file "$dir/doh.crt"
"$keytool" -importcert -noprompt -alias doh -file "$dir/doh.crt" -storetype PKCS12 \
    -keystore "$trust" -storepass standin
