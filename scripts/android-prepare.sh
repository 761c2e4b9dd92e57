#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/{main,test}, puts their classes on the class paths (target/classes, target/test-classes),
# compiles the app's and the libraries' resources with Debian's aapt into target/resources.ap_, writes
# the libraries' R classes to target/generated-sources/r and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$X" "$T/generated-sources/r"
mkdir -p "$X/aar" "$X/gen" "$X/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for kind in main test; do
  dest=$T/classes
  [ "$kind" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
    for lib in "$d"/libs/*.jar; do [ -e "$lib" ] && unzip -q -o "$lib" -d "$dest"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt v1 reads neither the <id name="x"/> shorthand nor android:lStar (API 31).
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
      res_args+=(-S "$d/res")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com\.alvoro\.app$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$X/gen" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R.java is committed (its ids are pinned by res/values/public.xml).
rm -f "$X/gen/com/alvoro/app/R.java"
cp -r "$X/gen/." "$T/generated-sources/r/"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$X/assets
android_custom_package=com.alvoro.app
EOF
