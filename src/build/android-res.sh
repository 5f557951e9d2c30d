#!/usr/bin/env bash
# Build step run by exec-maven-plugin in generate-sources (see pom.xml).
#  1. puts each AAR's classes.jar (+ libs/*.jar) onto the class path by unzipping into target/classes
#     (test-scope AARs into target/test-classes)
#  2. compiles the libraries' and the app's resources with Debian's aapt2 against API 29 framework-res.apk
#  3. links them into target/android/resources.ap_ (with assets and the manifest) and generates the
#     libraries' R classes (ids matching that table) into target/generated-sources/r.
#     The app's own R class is NOT generated: the app ships a hand-written R.java whose ids are
#     pinned (aapt2 --stable-ids derived from R.java by r-java-to-stable-ids.py).
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?target dir}
AAR_FILES=$TARGET/aar-files            # main AARs, filled by maven-dependency-plugin:copy-dependencies
AAR_FILES_ALL=$TARGET/aar-files-all    # all AARs incl. test scope (androidx.test:monitor, ...)
AARS=$TARGET/aars                      # each main AAR unpacked here
TEST_CLASSES=$TARGET/test-classes
OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
CLASSES=$TARGET/classes
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v "$AAPT2" >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$OUT" "$GEN" "$AARS"
for aar in "$AAR_FILES"/*.aar; do
  d="$AARS/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
done
# test-only AARs: their classes go to target/test-classes (Maven itself leaves AARs off every class path)
mkdir -p "$TEST_CLASSES"
for aar in "$AAR_FILES_ALL"/*.aar; do
  [ -f "$AAR_FILES/$(basename "$aar")" ] && continue
  tmp=$(mktemp -d); unzip -qo "$aar" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$TEST_CLASSES" -x 'META-INF/*'; done
  rm -rf "$tmp"
done
mkdir -p "$OUT/flat" "$GEN" "$CLASSES"

overlays=()
packages=()
for dir in "$AARS"/*/; do
  dir=${dir%/}
  name=$(basename "$dir")
  # 1. classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$CLASSES" -x 'META-INF/*'
  if [ -d "$dir/libs" ]; then
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES" -x 'META-INF/*'; done
  fi
  # 2. resources + package name (for its R class)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$AAPT2" compile --dir "$dir/res" -o "$OUT/flat/$name.zip"
    overlays+=(-R "$OUT/flat/$name.zip")
  fi
  # an R class is only needed by libraries whose code uses resources (non-empty R.txt)
  if [ -n "$pkg" ] && [ -s "$dir/R.txt" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    packages+=("$pkg")
  fi
done

"$AAPT2" compile --dir "$BASEDIR/src/main/res" -o "$OUT/flat/app.zip"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$BASEDIR/src/main/assets" ] && assets=(-A "$BASEDIR/src/main/assets")
# pin every id of the hand-written R.java (aapt2 --stable-ids tolerates ids of resources not defined)
python3 "$BASEDIR/src/build/r-java-to-stable-ids.py" "$BASEDIR/src/main/java/$(echo "$APP_PACKAGE" | tr . /)/R.java" > "$OUT/stable-ids.txt"
stable=(--stable-ids "$OUT/stable-ids.txt")

# 3. link: every unit is an overlay, app last so it wins conflicts
"$AAPT2" link -o "$OUT/resources.ap_" \
  -I "$FRAMEWORK" \
  --manifest "$MANIFEST" \
  --auto-add-overlay \
  "${overlays[@]}" -R "$OUT/flat/app.zip" \
  "${assets[@]}" "${stable[@]}" \
  --java "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$OUT/R.txt"

# the app keeps its hand-written R.java
rm -rf "$GEN/$(echo "$APP_PACKAGE" | tr . /)/R.java"
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
echo "android-res: linked $(( ${#overlays[@]} / 2 )) libraries, R classes for: $extra"
