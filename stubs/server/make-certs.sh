#!/usr/bin/env bash
# Makes the stub server's self-signed certificate and a trust store that holds only it, under the
# folder given (the build's target/stub). Nothing here is committed; a new build makes new ones.
set -euo pipefail
dir="$1"
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
  -ext SAN=dns:api.example,dns:web-service.example,dns:api.openai.com,dns:localhost,ip:127.0.0.1 \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -rfc -file "$dir/server.pem"
keytool -importcert -noprompt -alias stub -file "$dir/server.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
