#!/usr/bin/env bash
# Run by Maven in generate-sources. Usage: aapt.sh <basedir> <build dir> <extra R packages, colon-separated>
# 0. every AAR that Maven copied to <build>/aar-files is unzipped to <build>/aar/<name>/ and its
#    classes.jar (+ libs/*.jar) is unzipped into <build>/classes (so javac and surefire see it)
# 1. R.java for the manifest package and the extra package(s) (all resources), and for every AAR's
#    package (only that AAR's own names, see lib-r.py) -> <build>/generated-sources/r
# 2. a binary resource apk (compiled manifest + resources.arsc + res/ + assets/) for Robolectric
#    -> <build>/robolectric/resources.ap_
set -euo pipefail
BASE="$1"; OUT="$2"; EXTRA_PACKAGES="${3:-}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$OUT/generated-sources/r"
APK="$OUT/robolectric/resources.ap_"
for t in aapt unzip python3; do command -v $t >/dev/null || { echo "$t missing: apt-get install aapt android-framework-res unzip python3" >&2; exit 1; }; done
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$OUT/aar"; mkdir -p "$GEN" "$(dirname "$APK")" "$OUT/classes" "$OUT/aar"
res=(-S "$BASE/src/main/res")
for f in "$OUT"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  d="$OUT/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$OUT/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
done
# a module-info.class in target/classes would make surefire use the module path
rm -rf "$OUT/classes/module-info.class" "$OUT/classes/META-INF/versions" "$OUT/classes/META-INF/MANIFEST.MF"
# make the AARs' resources digestible for aapt1 (see build/fix-res.py)
aapt dump resources "$FRAMEWORK" | grep -oE ' android:attr/[A-Za-z0-9_]+' | sed 's| android:attr/||' | sort -u > "$OUT/framework-attrs.txt"
python3 "$BASE/build/fix-res.py" "$OUT/framework-attrs.txt" "$OUT"/aar/*/res
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$APK" ${EXTRA_PACKAGES:+--extra-packages "$EXTRA_PACKAGES"} --output-text-symbols "$OUT/robolectric"
# R classes of the libraries: only their own names (from each AAR's R.txt), IDs from the app's R.txt
python3 "$BASE/build/lib-r.py" "$OUT/robolectric/R.txt" "$GEN" "$OUT"/aar/*/
