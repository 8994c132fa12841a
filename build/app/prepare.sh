#!/usr/bin/env bash
# Copies the sources named in build/sources.txt into target/src and the tests of build/tests.txt into
# target/test-src, then makes R.java and the resource APK
# with aapt from src/main/res and the AARs' resources, and the config file through which Robolectric finds them.
set -euo pipefail
here=$(pwd); top=$(cd ../.. && pwd); t=$here/target
rm -rf "$t/src" "$t/generated-sources/r"; mkdir -p "$t/src" "$t/generated-sources/r" "$t/res-apk" "$t/test-classes/com/android/tools"
cd "$top/src/main/java"
grep -v -E '^\s*(#|$)' "$top/build/sources.txt" | while read -r entry; do
  find $entry -type f \( -name '*.java' -o -name '*.kt' \) -print0 | xargs -0 -r cp --parents -t "$t/src"
done
mkdir -p "$t/test-src"; rm -rf "$t/test-src"/*
cd "$top/src/test/java"
grep -v -E '^\s*(#|$)' "$top/build/tests.txt" | while read -r entry; do
  find $entry -type f -name '*.java' -print0 | xargs -0 -r cp --parents -t "$t/test-src"
done
cd "$here"
aars=../aars/target/aar
res=(); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/res-apk/resources.ap_" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/res-apk/resources.ap_
android_custom_package=com.ixririx.qfmaster
P
