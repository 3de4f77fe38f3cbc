#!/usr/bin/env bash
# Prepares an Android app for a plain Maven build:
#  1. unpacks every AAR that maven-dependency-plugin listed in target/aars-{main,test}.txt
#  2. puts each AAR's classes.jar (+ libs/*.jar) on the class path by extracting it into
#     target/classes (app AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#  3. runs Debian's aapt over src/main/res + every AAR's res/, producing
#     target/aapt/resources.ap_ (for Robolectric binary resources) and R.java for every library
#     package (--extra-packages); the app's own R comes from src/main/java/.../R.java, whose ids
#     must equal what aapt assigned (pinned by res/values/public.xml) - checked here.
set -euo pipefail
BASE=$1; T=$2; FW=${3:-/usr/share/android-framework-res/framework-res.apk}; EXCLUDES=${4:-}
APP_PKG=${APP_PKG:-me.quameren.shotiq.hub}
command -v aapt >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW not found (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar" "$T/aapt"; mkdir -p "$T/aar" "$T/aapt/gen" "$T/classes" "$T/test-classes"

# the compilers read target/main-src: src/main/java as symlinks, less the pom's main.excludes (sources that cannot compile yet)
rm -rf "$T/main-src"; cp -rs "$BASE/src/main/java" "$T/main-src"
for f in ${EXCLUDES//,/ }; do rm "$T/main-src/$f"; done

aardir() { local v a; v=$(dirname "$1"); a=$(dirname "$v"); echo "$T/aar/$(basename "$(dirname "$a")").$(basename "$1" .aar)"; }  # lastGroupPart.artifact-version
aars() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }
unpack() { # $1 = list file of .aar paths, $2 = class output folder
  local f d j
  for f in $(aars "$1"); do
    d=$(aardir "$f"); mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2/module-info.class"
}
unpack "$T/aars-main.txt" "$T/classes"
unpack "$T/aars-test.txt" "$T/test-classes"

# aapt2-only syntax in library res that Debian's aapt (aapt1) rejects: <id name="x"/>
for f in "$T"/aar/*/res/values*/*.xml; do
  [ -f "$f" ] || continue
  if grep -q '<id ' "$f"; then sed -i 's/<id name=/<item type="id" name=/g' "$f"; fi
done

# styleables that name platform attributes newer than Debian's framework-res (API 29), e.g. core's
# <attr name="android:lStar"/> (API 31): aapt would stop. Declare a same-named app attr "android_lStar" instead,
# so the library R keeps its field (R.styleable.ColorStateListItem_android_lStar, read by core's ColorStateList
# inflater); only the framework attribute itself is not matched in XML (library res only use app:lStar).
aapt dump resources "$FW" 2>/dev/null | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > "$T/aapt/fw-attrs.txt"
for a in $(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$T"/aar/*/res 2>/dev/null | cut -d: -f2 | tr -d '"' | sort -u | comm -23 - "$T/aapt/fw-attrs.txt"); do
  echo "android-prep: styleable attr android:$a is not in $FW; declared as app attr android_$a"
  grep -rlE "<attr name=\"android:$a\"" "$T"/aar/*/res | xargs sed -i -E \
    "s/<attr name=\"android:$a\" *\/>/<attr name=\"android_$a\" format=\"reference|string|integer|float|boolean|color|dimension|fraction\"\/>/"
done

# resources: app first (wins), then every library with a res/ folder
RES=()
[ -d "$BASE/src/main/res" ] && RES+=(-S "$BASE/src/main/res")
PKGS=()
for f in $(aars "$T/aars-main.txt"); do
  d=$(aardir "$f")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
[ -d "$BASE/src/main/assets" ] && RES+=(-A "$BASE/src/main/assets")

set -x
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FW" -J "$T/aapt/gen" --extra-packages "$EXTRA" \
  --output-text-symbols "$T/aapt" -F "$T/aapt/resources.ap_"
set +x

# the app's R is the committed one: check aapt gave the same ids, then drop the generated copy
APP_R="$BASE/src/main/java/${APP_PKG//.//}/R.java"
GEN_R="$T/aapt/gen/${APP_PKG//.//}/R.java"
ids() { awk '/static final class/{c=$5} /public static int [A-Za-z0-9_]+ *= *0x/{gsub(/[=;]/," "); print c"."$4"="$5}' "$1" | sort; }
if [ -f "$APP_R" ]; then
  missing=$(comm -23 <(ids "$APP_R") <(ids "$GEN_R") || true)
  if [ -n "$missing" ]; then
    echo "android-prep: these ids in $APP_R differ from what aapt assigned (res/values/public.xml?):" >&2
    echo "$missing" | head -50 >&2; exit 1
  fi
  mv "$GEN_R" "$T/aapt/app-R.java.generated"
fi

echo "android-prep: $(ls "$T/aar" | wc -l) AARs, ${#PKGS[@]} library R packages, resources.ap_ $(stat -c %s "$T/aapt/resources.ap_") bytes"
