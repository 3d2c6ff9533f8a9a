#!/usr/bin/env bash
# Stand-in helper: makes the replacement server's certificate (one SAN for each host name in stubs/hosts)
# into the keystore given as $1, which is also the trust store the tests use.
set -e
store="$1"
[ -f "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
san=$(grep -v '^#' "$(dirname "$0")/hosts" | awk 'NF==2 {printf "%sdns:%s", (n++ ? "," : ""), $2}')
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stub-server" \
    -ext "san=${san},ip:127.0.0.1" -keystore "$store" -storepass changeit -keypass changeit -storetype JKS
