#!/usr/bin/env bash
# Build step run by Maven (generate-sources):
# 1. unzips every <build>/aars/{main,test}/*.aar into a folder of the same name;
# 2. builds the asset databases/Exercises.sqlite from src/main/sql/Exercises.sql with sqlite3;
# 3. runs aapt v1 over the app's res and every unpacked AAR's res: R.java for the app and each library
#    package that has resources (androidx.cardview keeps its committed R), and the resource apk
#    (<build>/resources.ap_, assets included) that Robolectric reads.
# usage: android-prep.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2
AARS="$OUT/aars/main"
GEN="$OUT/generated-sources/r"
ASSETS="$OUT/assets"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

JAR="${JAVA_HOME:+$JAVA_HOME/bin/}jar"
for f in "$OUT"/aars/main/*.aar "$OUT"/aars/test/*.aar; do
  [ -f "$f" ] || continue
  d="${f%.aar}"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
  fi
done

rm -rf "$ASSETS"; mkdir -p "$ASSETS/databases"
if [ -d "$BASE/src/main/assets" ]; then cp -r "$BASE/src/main/assets/." "$ASSETS/"; fi
if [ -f "$BASE/src/main/sql/Exercises.sql" ]; then
  command -v sqlite3 >/dev/null || { echo "sqlite3 not found: apt-get install sqlite3" >&2; exit 1; }
  sqlite3 -bail "$ASSETS/databases/Exercises.sqlite" < "$BASE/src/main/sql/Exercises.sql"
fi

rm -rf "$GEN"; mkdir -p "$GEN"
res_args=(); pkgs=()
# the app's res first: with aapt v1 the first -S wins when a resource is defined more than once
if [ -d "$BASE/src/main/res" ]; then res_args+=(-S "$BASE/src/main/res"); fi
for aar in "$AARS"/*/; do
  aar=${aar%/}
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  -F "$OUT/resources.ap_" \
  -A "$ASSETS" \
  ${extra:+--extra-packages "$extra"} \
  "${res_args[@]}"
