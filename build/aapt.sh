#!/bin/sh
# Unpacks the support-library AARs (classes onto the class path, res/ for aapt) and makes R and the
# resource table with Debian's aapt. Robolectric finds them through the generated test_config.properties.
set -e
out=$1; fw=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/aar" "$out/generated-sources/r"
res=""; pkgs="de.eltarix.app:de.eltarix.coreapk"
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res="$res -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for aar in "$out"/test-aars/*.aar; do
  [ -f "$out/aars/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > "$out/aar/test.jar"
  unzip -qo "$out/aar/test.jar" -d "$out/test-classes" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I "$fw" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
base=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=de.eltarix.gnsscommander
PROPS
