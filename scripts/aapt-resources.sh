#!/usr/bin/env bash
# Compiles Android resources with Debian's aapt (apt-get install aapt android-framework-res).
# Called by exec-maven-plugin in generate-sources, after aar-classpath-extension has unpacked
# every AAR dependency into target/aar/*/ (res/, AndroidManifest.xml, R.txt, ...).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Outputs:
#   target/aapt/resources.ap_                       app + library resources, binary (Robolectric loads it)
#   target/generated-sources/aapt-r/**/R.java       R classes of the AAR packages only (the app's R is hand-written)
#   target/generated-test-resources/aapt/com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(cd "$2" && pwd)
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$OUT/aar" ] || { echo "$OUT/aar missing: is .mvn/extensions.xml (aar-classpath-extension) active?" >&2; exit 1; }

# aapt (v1) predates some aapt2-only syntax that AARs now use; rewrite it in the unpacked copies:
#   <id name="x"/>  ->  <item type="id" name="x"/>
find "$OUT"/aar/*/res -path '*/values*/*.xml' -type f -print0 2>/dev/null |
  xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g'

RES_ARGS=()
PKGS=()
for d in "$OUT"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # R classes only for libraries that declare resources (non-empty R.txt)
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN=$OUT/generated-sources/aapt-r
TMPGEN=$OUT/aapt/gen
rm -rf "$GEN" "$TMPGEN"
mkdir -p "$GEN" "$TMPGEN" "$OUT/aapt"

# Stand-in for framework attrs missing from the API 29 framework-res.apk (android:lStar).
aapt package -f -x -M "$BASE/src/aapt-stub/AndroidManifest.xml" -S "$BASE/src/aapt-stub/res" \
  -F "$OUT/aapt/framework-stub.apk"

# app res first: with --auto-add-overlay the first -S wins on duplicates.
# aapt prints thousands of harmless 'ResourceType W' lines about the stub's sparse attr table: drop them.
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FW" -I "$OUT/aapt/framework-stub.apk" \
  --extra-packages "$EXTRA" \
  -m -J "$TMPGEN" \
  -F "$OUT/aapt/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)

# The app's own R.java is hand-written (src/main/java): check that aapt gives each of its entries the
# same id (pinned in res/values/public.xml), then drop aapt's copy.
APP_R_REL=${APP_PKG//.//}/R.java
ids() { awk '/class [a-z]+ /{t=$0; sub(/.*class /,"",t); sub(/ .*/,"",t)} /int [A-Za-z_]+ *=/{l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); print t"."l}' "$1" | sort; }
while IFS== read -r sym mine; do
  gen=$(ids "$TMPGEN/$APP_R_REL" | sed -n "s/^$sym=//p")
  if [ -z "$gen" ] || [ "$((gen))" != "$((mine))" ]; then
    echo "aapt: R.$sym is ${gen:-missing} in the resources but $mine in src/main/java/$APP_R_REL: pin it in res/values/public.xml" >&2
    exit 1
  fi
done < <(ids "$BASE/src/main/java/$APP_R_REL")
echo "aapt: every id of src/main/java/$APP_R_REL matches the resources"
rm -f "$TMPGEN/$APP_R_REL"
cp -r "$TMPGEN"/. "$GEN"/

TC=$OUT/generated-test-resources/aapt/com/android/tools
mkdir -p "$TC"
cat > "$TC/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/aapt/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) library R packages, ${#RES_ARGS[@]} -S args"
