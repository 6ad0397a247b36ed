#!/usr/bin/env bash
# Android side of the Maven build: unpacks the AARs' classes onto the class paths, compiles the
# resources with Debian's aapt (library R classes included) and makes the stand-ins' TLS stores.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/aapt" "$target/stubs"

unpack() { # aar dir, class output
  local work
  work=$(mktemp -d)
  unzip -q -o "$1" -d "$work"
  [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d "$2"
  echo "$work"
}

packages=()
res_args=()
for aar in "$target"/aar/main/*.aar; do
  work=$(unpack "$aar" "$target/classes")
  name=$(basename "$aar" .aar)
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    rm -rf "$target/aar-res/$name"
    cp -r "$work/res" "$target/aar-res/$name"
    # aapt v1 reads neither <id name="x"/> nor the lStar attribute.
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)")
  fi
  rm -rf "$work"
done
for aar in "$target"/aar/test/*.aar; do
  rm -rf "$(unpack "$aar" "$target/test-classes")"
done

sed 's/${applicationId}/com.dravolin.importer/g' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/generated-sources/aapt" \
  --custom-package "${packages[0]}" --extra-packages "$extra"

# One certificate for every host that stubs/hosts sends to this machine.
if [ ! -f "$target/stubs/truststore.p12" ]; then
  hosts=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
  keytool -genkeypair -keystore "$target/stubs/keystore.p12" -storetype PKCS12 -storepass changeit \
    -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "san=$hosts" >/dev/null 2>&1
  keytool -exportcert -keystore "$target/stubs/keystore.p12" -storepass changeit -alias stubs \
    -file "$target/stubs/stubs.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$target/stubs/truststore.p12" -storetype PKCS12 \
    -storepass changeit -alias stubs -file "$target/stubs/stubs.crt" >/dev/null 2>&1
fi
