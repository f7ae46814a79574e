#!/bin/sh
# Makes the stand-in servers' certificate: a PKCS12 key store OUT.p12 (password changeit, alias
# stub, RSA 2048, valid 9999 days) whose SAN list holds every host name in stubs/hosts and IP
# 127.0.0.1. The same file is StubServer's key store (-Dstub.keystore) and the clients' trust store
# (-Djavax.net.ssl.trustStore). Usage: stubs/make-cert.sh OUT.p12
set -e
out="$1"
[ -n "$out" ] || { echo "usage: $0 OUT.p12" >&2; exit 2; }
hosts="$(dirname "$0")/hosts"
san=$(sed 's/#.*//' "$hosts" | awk '{ for (i = 2; i <= NF; i++) printf "dns:%s,", $i }')ip:127.0.0.1
mkdir -p "$(dirname "$out")"
rm -f "$out"
if ! err=$(keytool -genkeypair -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 9999 -dname "CN=Shuv stand-in servers" -ext "SAN=$san" 2>&1); then
  echo "$err" >&2
  exit 1
fi
