#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the Android libraries that Maven fetched as
# plain .aar/.jar files onto the class path (target/classes, target/test-classes), compiles the
# app's resources, manifest and assets with Debian's aapt into target/resources.ap_ and writes every
# R class, and builds the native helper stand-ins into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $A/unpacked

unpack_aar() { # aar, classes dir
  local aar=$1 out=$A/unpacked/$(basename "$1" .aar)
  rm -rf "$out" && mkdir -p "$out" && (cd "$out" && jar xf "$OLDPWD/$aar")
  for j in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
  # aapt v1 reads neither <id name="x"/> nor framework attributes newer than API 29 (android:lStar)
  if [ -d "$out/res" ]; then
    find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
}

for aar in $A/aar/*.aar; do unpack_aar "$aar" $T/classes; done
for aar in $A/test-aar/*.aar; do unpack_aar "$aar" $T/test-classes; done
for jar in $A/jar/*.jar; do (cd $T/classes && jar xf "$OLDPWD/$jar"); done
rm -rf $T/classes/META-INF/MANIFEST.MF

res_args=() packages=
for d in $A/unpacked/*/; do
  case "$d" in */monitor/|*/espresso-idling-resource/) continue ;; esac
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "${packages#:}" \
  -F $T/resources.ap_

bash stubs/native/build.sh $T/native
# the host's JNI helper for android.net.LocalSocket (host/native/sendfd.c)
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -O2 -Wall -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/libhostsendfd.so host/native/sendfd.c
