#!/usr/bin/env bash
# Usage: tools/aapt-resources.sh <aapt> <framework-res.apk> <manifest> <app-res-dir> <aar-res-root> <out.ap_> <gen-dir>
# Packages app res (+ res of every exploded AAR) into an apk for Robolectric (android_resource_apk) and
# writes an R.java per library package (same ids as in the apk), like AGP does for non-namespaced libs.
# aapt v1 (Debian) needs two fixes of aapt2-era AAR res: <id name=../> -> <item type="id" ../>, and
# no android:lStar (unknown to Debian's old framework-res.apk). The manifest's attributes newer than that
# framework (dataExtractionRules, localeConfig, foregroundServiceType) are dropped from the copy aapt reads.
set -euo pipefail
AAPT=$1 FW=$2 MANIFEST=$3 APPRES=$4 AARRES=$5 OUT=$6 GEN=$7
WORK=$(dirname "$OUT")/aapt-work
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/libres" "$WORK/r" "$GEN"
sed -E 's# android:(dataExtractionRules|localeConfig|foregroundServiceType)="[^"]*"##g' "$MANIFEST" > "$WORK/AndroidManifest.xml"
MANIFEST=$WORK/AndroidManifest.xml
S=(); PKGS=()
for d in "$AARRES"/*/; do
  n=$(basename "$d")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$WORK/libres/$n"
    find "$WORK/libres/$n" -name '*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s# android:lStar="[^"]*"##g' {} +
    S+=(-S "$WORK/libres/$n")
  fi
done
"$AAPT" package -f --auto-add-overlay -M "$MANIFEST" -S "$APPRES" "${S[@]}" -I "$FW" -F "$OUT" -J "$WORK/r"
# Debian's aapt writes one R.java into -J without package dirs: copy it once per library package
for pkg in "${PKGS[@]}"; do
  dir="$GEN/${pkg//.//}"; mkdir -p "$dir"
  sed -E "s/^package [^;]+;/package $pkg;/" "$WORK/r/R.java" > "$dir/R.java"
done
echo "aapt-resources: $(ls "$WORK/libres" | wc -l) library res dirs, ${#PKGS[@]} library R classes -> $OUT"
