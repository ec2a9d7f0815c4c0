#!/bin/sh
# Unpacks the AARs that Maven copied into target/aar: their classes (classes.jar, libs/*.jar) go
# into target/classes; aapt links their resources with the app's into target/resources.ap_ and
# writes R for the app and for each AAR's package. $1 is the framework-res.apk to link against.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p classes generated-sources/r
res="" pkgs=""
for aar in aar/*.aar; do
  d=aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] && res="$res -S $d/res"
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  pkgs="$pkgs${pkgs:+:}$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I "$1" -J generated-sources/r --extra-packages "$pkgs" -F resources.ap_
