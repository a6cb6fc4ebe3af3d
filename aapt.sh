#!/usr/bin/env bash
# Compiles src/main/res, with the res of the AARs that libs/pom.xml unpacks, into the resource
# APK that Robolectric loads, and writes R.java for each library package. The R classes of
# com.ralvirix.app and androidx.fragment are the ones in src/main/java.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
rm -rf "$out" && mkdir -p "$out/gen" "$out/config/com/android/tools"
res=(-S src/main/res)
pkgs=()
# aapt reads an id declared as <id name="x"/> only in the form <item type="id" name="x"/>.
sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' libs/target/aar/*/res/values/values.xml
for d in libs/target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/gen" -F "$out/resources.ap_"
rm -f "$out/gen/com/ralvirix/app/R.java" "$out/gen/androidx/fragment/R.java"
cat > "$out/config/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.ralvirix.app
CFG
