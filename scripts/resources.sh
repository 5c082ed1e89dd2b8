#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar and links every resource with aapt2:
# their classes go to target/classes, R.java for the app and each library package to
# target/generated-sources/r, the linked table with their assets (gathered in target/assets) to
# target/resources.ap_, which Robolectric reads.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"
mkdir -p "$T/flat" "$T/aar-x" "$T/classes" "$T/assets" "$T/generated-sources/r"
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  if [ ! -d "$dir" ]; then  # not unpacked by an earlier build
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qqo "$jar" -d "$T/classes" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    fi
  fi
  if [ -d "$dir/assets" ]; then
    cp -r "$dir/assets/." "$T/assets/"
  fi
done
aapt2 compile --dir src/main/res -o "$T/app-res.zip"
libraries=()
for zip in "$T"/flat/*.zip; do libraries+=(-R "$zip"); done
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay -A "$T/assets" \
  "${libraries[@]}" -R "$T/app-res.zip" --java "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -o "$T/resources.ap_"
