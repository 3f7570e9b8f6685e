#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs copied to target/aars, makes R and the
# resource table with Debian's aapt, and builds the emulator core's stand-in (stubs/emucore).
# Arguments: framework-res.apk, java.home.
set -euo pipefail
cd "$(dirname "$0")"
framework="$1"
javahome="$2"
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/ids" "$t/emucore.log"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/ids/values" "$t/classes" "$t/test-libs" "$t/native"

res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  # Test-only libraries (androidx.test) go on surefire's extra class path, the others on the main one.
  dest="$t/classes"
  case "$name" in monitor-*|espresso-*) dest="$t/test-libs" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ "$dest" = "$t/classes" ]; then
    # aapt1 reads neither <id name=".."/> nor format= on android: attrs inside declare-styleable.
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
done

# Every @+id/ of the libraries, declared up front (aapt1 rejects @id/x before its @+id/x).
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$t"/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$t/ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$t/ids" \
  "${res_args[@]}" -A src/main/assets -I "$framework" -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$t/native/libemucore.so" stubs/emucore/*.c
