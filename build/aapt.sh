#!/usr/bin/env bash
# Unpacks the support library AARs and runs Debian's aapt to make R for the app and for each AAR
# package, plus the binary resources and the test config that Robolectric reads.
set -euo pipefail
base=$1; framework=$2; target=$base/target
rm -rf "$target/aar-files/unpacked" "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=(); packages=()
for scope in main test; do
  for aar in "$target"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-files/unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -A "$base/src/main/assets" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.privinor.ostthorragnarok
PROPS
