#!/usr/bin/env bash
# Runs in Maven's generate-sources: unpacks the aar libraries, makes R and the
# resource apk with aapt, tells Robolectric where they are, and makes the
# keystore that the server replacement in stubs/ serves.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar folder, classes folder, res list, package list
  local aar name out
  mkdir -p "$2" "$target/aar-res"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    out=$target/aar-res/$name
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    if [ -f "$out/classes.jar" ]; then
      unzip -q -o "$out/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]  # 11: no META-INF to leave out
    fi
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
      echo "$out/res" >>"$3"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1 >>"$4"
    fi
  done
}

rm -f "$target/aar-res.txt" "$target/aar-packages.txt" "$target/test-aar-res.txt" "$target/test-aar-packages.txt"
touch "$target/aar-res.txt" "$target/aar-packages.txt"
unpack "$target/aars" "$target/classes" "$target/aar-res.txt" "$target/aar-packages.txt"
unpack "$target/test-aars" "$target/test-aar-classes" "$target/test-aar-res.txt" "$target/test-aar-packages.txt"

mkdir -p "$target/generated-sources/r"
res_args=()
while read -r r; do res_args+=(-S "$r"); done <"$target/aar-res.txt"
packages=$(sort -u "$target/aar-packages.txt" | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat >"$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.evvizo.tiku
PROPS

# the server replacement's certificate, for the host names in stubs/hosts
if [ ! -f "$target/stub-server.jks" ] && [ -f "$base/stubs/hosts" ]; then
  san=$(awk '!/^#/ && NF > 1 {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$base/stubs/hosts")
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub-server" -ext "SAN=$san" -keystore "$target/stub-server.jks" \
    -storepass changeit -keypass changeit >/dev/null 2>&1
fi
