#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks each AAR that Maven copied to target/aar/{main,test} into its
# own folder and its classes.jar into target/classes or target/test-classes, as Maven puts no AAR on a
# class path. Then links the app's, Capacitor's and the AARs' resources into one resource APK with
# Debian's aapt and writes the R classes of Capacitor and the AARs.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in target/aar/main/*.aar target/aar/test/*.aar; do
  aar=${file%.aar}
  classes=target/classes
  [[ $file == target/aar/test/* ]] && classes=target/test-classes
  if [ ! -d "$aar" ]; then
    unzip -q "$file" -d "$aar"
    unzip -q -o "$aar/classes.jar" -d "$classes"
    # aapt reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    [ ! -d "$aar/res" ] || find "$aar/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  fi
  [ -d "$aar/res" ] || continue
  res+=(-S "$aar/res")
  packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
mkdir -p "$out"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" --extra-packages "$packages" -F target/resources.ap_
# The app's own R.java is committed, its ids pinned in res/values/public.xml.
rm -f "$out/me/talnovia/app/R.java"
