#!/usr/bin/env bash
# Unpacks the AARs (their classes into the class path, their res beside the app's), then makes R for
# the app and each AAR package, and the resource APK (app.apk) that Robolectric reads, with Debian's aapt.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  [ -d "$dir/res" ] || continue
  # aapt v1 takes aapt2's <id name="x"/> only as <item type="id" name="x"/>
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# framework-res.apk is API 29: the few later attributes that the AARs use come from a small package of their own
aapt package -f -x -M build/android-attrs/AndroidManifest.xml -S build/android-attrs/res -F "$target/android-attrs.apk"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" --min-sdk-version 26 --target-sdk-version 35 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$target/android-attrs.apk" -I "$framework" -J "$target/generated-sources/r" -F "$target/app.apk" \
  2> "$target/aapt.log" || { cat "$target/aapt.log"; exit 1; }
