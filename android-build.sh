#!/usr/bin/env bash
# Build step for the Android parts Maven can't handle (run by exec-maven-plugin in generate-sources):
# unpacks the classes of each AAR that dependency:copy-dependencies copied (main ones into
# target/classes, test-only ones into target/test-classes), then links the app's manifest and
# resources with the AARs' resources through Debian's aapt into the apk Robolectric reads, and
# compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/generated-sources/aapt"
res=() packages=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip -qo "$aar" -d "$dir"
  dest="$t/test-classes"
  [ -e "$t/aars/main/$name.aar" ] && dest="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes <item type="id"> for aapt2's <id>, and framework-res (API 29) has no lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' -e 's|android:lStar="[^"]*"||g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F "$t/resources.apk" -m -J "$t/generated-sources/aapt"
# The committed R.java stays the app's R class.
rm "$t/generated-sources/aapt/com/calrodor/whatsappexportaudio/R.java"
find "$t/generated-sources/aapt" -name R.java > "$t/aapt-r-files"
javac -nowarn -d "$t/classes" @"$t/aapt-r-files"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.calrodor.whatsappexportaudio
PROPS
