#!/bin/bash
# Unpacks the jars and AARs in target/deps into target/classes, then links the app's, Capacitor's and
# the AARs' resources and assets with aapt into target/app.apk, and writes R for the library packages.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aar assets generated-sources/r
mkdir -p aar assets generated-sources/r classes
for f in deps/*.jar; do unzip -qo "$f" -d classes; done
res= packages=
for f in deps/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt 10 wants <item type="id"/> for <id/>, and framework-res (API 29) has no android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/; s/<attr name="android:lStar"/<attr format="float" name="android_lStar"/' {} +
    res="$res -S $d/res"
  fi
done
cp -r ../src/main/assets/. ../$cap/assets/. assets
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S ../$cap/res $res -A assets \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}" -J generated-sources/r -F app.apk
