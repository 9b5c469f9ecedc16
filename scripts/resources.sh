#!/usr/bin/env bash
# Unpacks the AARs into target/classes and links the app's, Capacitor's and the AARs' resources with aapt.
set -euo pipefail
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/assets $t/r $t/generated-sources/r
mkdir -p $t/classes $t/assets $t/r $t/aar
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/; /<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=" $(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/driver.ap_
for p in $pkgs; do
  [ "$p" = com.lorrovik.driver ] && continue
  mkdir -p $t/generated-sources/r/${p//.//}
  sed "s/^package .*;/package $p;/" $t/r/R.java > $t/generated-sources/r/${p//.//}/R.java
done
