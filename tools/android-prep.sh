#!/usr/bin/env bash
# Android resource/AAR preparation for a Maven-only (no Gradle, no Android SDK) build.
# Called by maven-antrun-plugin in the generate-sources phase (see pom.xml):
#   android-prep.sh <basedir> <build-dir> <java-home>
# Input : <build-dir>/android/aars/{compile,test}/*.aar  (copied there by maven-dependency-plugin)
# Output: <build-dir>/android/exploded/<scope>/<aar>/{classes.jar,libs/,res/,R.txt,AndroidManifest.xml}
#         <build-dir>/android/resources.ap_             resource APK (resources.arsc + compiled res + manifest)
#         <build-dir>/generated-sources/android-r/      R.java of every library package (+ the app's, unless src has one)
#         <build-dir>/generated-test-resources/android/com/android/tools/test_config.properties  (read by Robolectric)
# Needs Debian's `aapt` and `android-framework-res` (apt-get install aapt android-framework-res).
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
JHOME=${3:-${JAVA_HOME:-}}
JAR=jar
[ -n "$JHOME" ] && [ -x "$JHOME/bin/jar" ] && JAR="$JHOME/bin/jar"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_RES="$BASE/src/main/res"
ASSETS="$BASE/src/main/assets"
AARS="$OUT/android/aars"
X="$OUT/android/exploded"
PATCHED="$OUT/android/res-patched"
GEN="$OUT/generated-sources/android-r"
TESTRES="$OUT/generated-test-resources/android/com/android/tools"
APK="$OUT/android/resources.ap_"

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# 1. Explode every AAR (only the parts a JVM build needs).
rm -rf "$X" "$PATCHED" "$GEN"
mkdir -p "$X" "$PATCHED" "$GEN" "$TESTRES"
for scope in compile test; do
  [ -d "$AARS/$scope" ] || continue
  for aar in "$AARS/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$X/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar" classes.jar AndroidManifest.xml R.txt res libs 2>/dev/null || true)
    [ -f "$d/classes.jar" ] || (cd "$d" && "$JAR" xf "$aar")   # fallback: everything
  done
done

# 2. Library resources. aapt links against Debian's framework-res.apk (API 29); attributes the
#    libraries use from newer platforms (android:lStar, API 31, ...) are unknown there:
#    - <declare-styleable> entries <attr name="android:X"/> become a local placeholder attr "android_X", so the
#      library code still finds R.styleable.<Styleable>_android_X (it is simply never set);
#    - android:X="..." attributes and <item name="android:X"> style items are dropped.
"$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null \
  | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$OUT/android/framework-attrs.txt"

RES_ARGS=(-S "$APP_RES")
PKGS=(website.orderapp.core)   # the shared base reads the app's resources through an R of its own
for d in "$X"/compile/* "$X"/test/*; do
  [ -d "$d" ] || continue
  name=$(basename "$d")
  pkg=""
  [ -f "$d/AndroidManifest.xml" ] && pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  has_r=0
  [ -s "$d/R.txt" ] && has_r=1
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    mkdir -p "$PATCHED/$name"
    cp -r "$d/res" "$PATCHED/$name/res"
    for f in $(grep -rl 'android:' "$PATCHED/$name/res" --include='*.xml' || true); do
      for a in $(grep -oE '(name="android:[A-Za-z0-9_]+"|[[:space:]]android:[A-Za-z0-9_]+=)' "$f" \
                 | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u); do
        if ! grep -qx "$a" "$OUT/android/framework-attrs.txt"; then
          echo "android-prep: $name: framework attr android:$a unknown to framework-res.apk, patched" >&2
          sed -i -e "s#<attr name=\"android:$a\"[^>]*/>#<attr name=\"android_$a\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#g" \
                 -e "s# android:$a=\"[^\"]*\"##g" \
                 -e "s#<item name=\"android:$a\">[^<]*</item>##g" "$f"
        fi
      done
    done
    # aapt2-only shorthand that aapt (v1) rejects: <id name="x"/>  ->  <item type="id" name="x"/>
    find "$PATCHED/$name/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$PATCHED/$name/res")
  fi
  if [ -n "$pkg" ] && [ $has_r = 1 ]; then PKGS+=("$pkg"); fi
done
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd: -)

ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")

# 3. Manifest for Robolectric (it parses the one compiled into the resource APK): the app's, plus the <activity> entries of test-scope AARs
#    (ui-test-manifest declares androidx.activity.ComponentActivity, which createComposeRule() launches).
TEST_MANIFEST="$OUT/android/manifest/AndroidManifest.xml"   # aapt insists on this file name
mkdir -p "$OUT/android/manifest"
for m in "$X"/test/*/AndroidManifest.xml; do
  [ -f "$m" ] || continue
  lib_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  awk '/<activity([ \t>]|$)/ {on=1; opening=1}
       on { print
            if (opening) { if ($0 ~ /\/>/) { on=0 } else if ($0 ~ />/) { opening=0 } }
            else if ($0 ~ /<\/activity>/) { on=0 } }' "$m" \
    | sed 's#android:name="\.#android:name="'"$lib_pkg"'.#'
done > "$OUT/android/test-activities.xml"
grep -q '<activity' "$OUT/android/test-activities.xml" || : > "$OUT/android/test-activities.xml"
awk -v f="$OUT/android/test-activities.xml" '
  /<\/application>/ { while ((getline l < f) > 0) print "        " l }
  { print }' "$MANIFEST" > "$TEST_MANIFEST"

# 4. One aapt run: resource APK for Robolectric + R.java for the app and every library package
#    (all R classes share the app's final ids, like a Gradle app build's R classes).
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$TEST_MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$APK"

# 5. If the sources carry a hand-written R.java for the app package, it wins: check that every id it
#    hard-codes equals the id aapt assigned (pinned in res/values/public.xml), then drop aapt's copy.
APP_R_REL="$(echo "$APP_PKG" | tr . /)/R.java"
if [ -f "$BASE/src/main/java/$APP_R_REL" ]; then
  bad=0
  while read -r cls name val; do
    got=$(awk -v c="$cls" -v n="$name" '
      $0 ~ "class "c" " {inside=1} inside && $0 ~ "^    }" {inside=0}
      inside && match($0, "int "n"=0x[0-9a-fA-F]+;") {s=substr($0,RSTART,RLENGTH); sub(/.*=/,"",s); sub(/;/,"",s); print s}' \
      "$GEN/$APP_R_REL")
    if [ "${got,,}" != "${val,,}" ]; then echo "android-prep: R.$cls.$name is $val in src but aapt assigned '${got:-nothing}'" >&2; bad=1; fi
  done < <(awk '/class [a-z_]+ *\{/ {match($0,/class [a-z_]+/); c=substr($0,RSTART+6,RLENGTH-6)}
               /int [A-Za-z0-9_]+ *= *0x/ {l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); split(l,p,"="); print c, p[1], p[2]}' \
               "$BASE/src/main/java/$APP_R_REL")
  [ $bad = 0 ] || { echo "android-prep: pin the ids in src/main/res/values/public.xml" >&2; exit 1; }
  rm -f "$GEN/$APP_R_REL"
fi

# 6. Robolectric's build-system API: it reads /com/android/tools/test_config.properties from the class path.
cat > "$TESTRES/test_config.properties" <<EOF
android_merged_manifest=$TEST_MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(ls "$X"/*/ | grep -vc ':$\|^$') AARs, $(echo "$EXTRA" | tr : '\n' | grep -c .) library R packages, $APK"
