#!/usr/bin/env bash
# Makes the stand-in backend's self-signed certificate (target/backend.p12) and the trust store
# that holds it (target/backend-trust.p12), both with the password "changeit".
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f backend-trust.p12 ] && exit 0
SAN="dns:profile-api.example,dns:api-profile-client.example,dns:api-profile-client.account.example,dns:account-gateway.example,dns:cdn.example"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in backend" \
  -ext "SAN=$SAN" -keystore backend.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore backend.p12 -storepass changeit -file backend.cer
keytool -importcert -noprompt -alias backend -file backend.cer -keystore backend-trust.p12 -storetype PKCS12 -storepass changeit
