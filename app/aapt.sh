#!/usr/bin/env bash
# Links the AARs' resources and ../src/main/res with Debian's aapt2 into R classes (target/generated-sources/r)
# and a resource apk that Robolectric reads through com/android/tools/test_config.properties.
# Run by Maven from app/ after the AARs are copied to target/aars; $1 is the framework apk to link against.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
src=../src/main
out=target/aapt
rm -rf "$out" target/generated-sources/r && mkdir -p "$out/res" target/generated-sources/r target/test-aars/classes target/test-classes/com/android/tools
libs=() packages=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out/$name" 2>/dev/null || true
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$out/$name/res" ]; then
    aapt2 compile --dir "$out/$name/res" -o "$out/res/$name.zip"
    libs+=(-R "$out/res/$name.zip")
  fi
done
aapt2 compile --dir "$src/res" -o "$out/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$out/resources.ap_" -I "$framework" --manifest "$src/AndroidManifest.xml" \
  --java target/generated-sources/r --auto-add-overlay --extra-packages "$extra" "${libs[@]}" -R "$out/res/app.zip"
# Robolectric's own test AARs reach the tests as plain classes.
for aar in target/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$out/test.jar" && unzip -qo "$out/test.jar" -d target/test-aars/classes
done
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath "$src/AndroidManifest.xml")
android_resource_apk=$(realpath "$out/resources.ap_")
android_custom_package=com.torrofen
PROPS
