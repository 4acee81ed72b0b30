#!/bin/sh
# Makes the stand-in server's TLS certificate for every name in ./hosts, and a trust store that
# holds it, once per build directory. Usage: make-certificate.sh <dir> <password>
set -e
dir=$1
pass=$2
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
san=$(awk '!/^#/ && NF { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$(dirname "$0")/hosts")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${san}ip:127.0.0.1" -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass"
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -storetype PKCS12 \
    -keystore "$dir/trust.p12" -storepass "$pass"
