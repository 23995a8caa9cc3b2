#!/usr/bin/env bash
# Unpack every .aar in <dir of .aar files> into <out>/<name>/ ; with a third argument,
# also unzip their classes.jar and libs/*.jar into that classes directory.
set -euo pipefail
src=$1; out=$2; classes=${3:-}
# already unpacked from these same AARs (and the classes still there): nothing to do
if [ -f "$out/.stamp" ] && [ -z "$(find "$src" -name '*.aar' -newer "$out/.stamp")" ] \
   && { [ -z "$classes" ] || [ -d "$classes/androidx" ]; }; then
  echo "AARs already unpacked in $out"; exit 0
fi
rm -rf "$out"; mkdir -p "$out"
for f in "$src"/*.aar; do
  [ -e "$f" ] || continue
  d="$out/$(basename "$f" .aar)"
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -n "$classes" ]; then
    mkdir -p "$classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null
    done
  fi
done
touch "$out/.stamp"
echo "unpacked $(ls "$out" | wc -l) AARs into $out"
