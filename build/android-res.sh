#!/usr/bin/env bash
# Prepares the Android side of a Maven build (run by exec-maven-plugin in generate-sources):
#  1. unpacks every AAR dependency (list from dependency:build-classpath, in Maven's resolution order)
#  2. copies each AAR's classes.jar + libs/*.jar contents into target/classes (Maven puts no AAR on a class path)
#  3. runs Debian's aapt over the app's res + every AAR's res, writing R.java for the app package and
#     for every library package (--extra-packages), and a resources .ap_ for Robolectric
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Usage: android-res.sh <basedir> <aar-list-file> <test-aar-list-file> <app-package> <jetifier-classpath>
#   (test-aar-list also holds the main ones; AARs only in it go to target/test-classes, without res)
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
AAR_LIST=$2
TEST_AAR_LIST=$3
APP_PKG=$4
JETIFIER_CP=${5:-}
TARGET="$BASEDIR/target"
WORK="$TARGET/aar"
GEN="$TARGET/generated-sources/r"
CLASSES="$TARGET/classes"
TEST_CLASSES="$TARGET/test-classes"
APK="$TARGET/resources.ap_"
CFG_DIR="$TARGET/generated-test-resources/robolectric/com/android/tools"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$WORK" "$GEN" "$CFG_DIR"
mkdir -p "$WORK" "$GEN" "$CLASSES" "$TEST_CLASSES" "$CFG_DIR"

# unzip the jars found in an unpacked AAR dir into a class dir (no jar manifests/signatures)
merge_classes() {
  local dir=$1 dest=$2 jar
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' || [ $? -eq 11 ]
  done
}

res_args=(-S "$APP_RES")
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args+=(-A "$APP_ASSETS")
packages=()
i=0
# build-classpath writes one line, entries separated by ':'
IFS=':' read -r -a aars < "$AAR_LIST" || true
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  i=$((i+1))
  name=$(basename "$aar" .aar)
  dir="$WORK/$(printf '%03d' $i)-$name"
  mkdir -p "$dir"
  # AARs compiled against the old support library get rewritten to androidx first
  # (androidx's own AARs keep some android/support names on purpose: never touch them)
  if [[ "$aar" != */androidx/* ]] && unzip -p "$aar" classes.jar > "$WORK/classes-check.jar" 2>/dev/null \
     && { unzip -p "$WORK/classes-check.jar" 2>/dev/null || true; } | grep -aqE 'android/support/(v4|v7|v13|design|annotation)/'; then
    [ -n "$JETIFIER_CP" ] || { echo "$aar needs jetifying but no jetifier classpath given" >&2; exit 1; }
    mkdir -p "$WORK/jetified"
    java -cp "$JETIFIER_CP" "$(dirname "$0")/Jetify.java" "$aar" "$WORK/jetified/$name.aar"
    aar="$WORK/jetified/$name.aar"
  fi
  unzip -q -o "$aar" -d "$dir"
  merge_classes "$dir" "$CLASSES"
  # package name from the (text) AndroidManifest.xml of the AAR
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
done

# test-only AARs (e.g. androidx.test:monitor from Robolectric): classes into target/test-classes
IFS=':' read -r -a test_aars < "$TEST_AAR_LIST" || true
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$AAR_LIST"):" in *":$aar:"*) continue;; esac
  dir="$WORK/test-$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  merge_classes "$dir" "$TEST_CLASSES"
done

# make the res digestible for aapt v1: AAR copies are fixed in place; the app's own res is read-only,
# so its forward-referenced ids go to an extra overlay dir
aar_res=()
for ((k=3; k<${#res_args[@]}; k+=2)); do aar_res+=("${res_args[$k]}"); done
java "$(dirname "$0")/AarResFix.java" fix "${aar_res[@]}"
java "$(dirname "$0")/AarResFix.java" ids "$APP_RES" "$WORK/000-app-ids/res"
res_args=(-S "$APP_RES" -S "$WORK/000-app-ids/res" "${res_args[@]:2}")

extra=$(IFS=':'; echo "${packages[*]:-}")
echo "aapt: $((${#res_args[@]}/2)) res dirs; extra packages: $extra"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK" \
  ${extra:+--extra-packages "$extra"}

cat > "$CFG_DIR/test_config.properties" <<CFG
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
CFG
echo "wrote $APK, R.java under $GEN, $CFG_DIR/test_config.properties"
