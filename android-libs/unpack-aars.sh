#!/usr/bin/env bash
# Unpacks each AAR in target/aars: its classes into target/classes (Kotlin module files kept), its res/ and manifest
# into target/aar/<artifact>/ with the fix-ups aapt v1 needs; target/aar/packages lists the
# packages of the AARs whose code reads R.
set -euo pipefail
cd target
mkdir -p classes aar
: > aar/packages.tmp
for f in aars/*.aar; do
  name=$(basename "$f" .aar)
  out=aar/$name
  if [ ! -f "$out/.done" ] || [ "$f" -nt "$out/.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$f" -d "$out"
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d classes -x 'META-INF/MANIFEST.MF'
    if [ -d "$out/res" ]; then
      find "$out/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
        -e 's#"@id/#"@+id/#g'
    fi
    touch "$out/.done"
  fi
  if [ -s "$out/R.txt" ]; then
    sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1 >> aar/packages.tmp
  fi
done
sort -u aar/packages.tmp > aar/packages; rm aar/packages.tmp
