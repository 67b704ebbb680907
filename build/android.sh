#!/bin/bash
# Android build steps that Maven has no plugin for. Unpacks the AARs that maven-dependency-plugin
# copied to target/aar (their classes into target/classes, so that javac, kotlinc and the tests
# see them), links the app's res with Capacitor's and every AAR's res with Debian's aapt into the
# R classes and the resource package, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
pkgs=com.brilavan.media:com.brilavan.scanner:com.brilavan.splash:com.getcapacitor.android
for aar in $T/aar/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
    # aapt 1 knows <item type="id">, not the <id> tag of newer AARs
    [ -d "$d/res" ] && res+=(-S "$d/res") && grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
    [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
for aar in $T/test-aar/*.aar; do
    unzip -p "$aar" classes.jar > $T/test-aar/classes.jar && unzip -qo $T/test-aar/classes.jar -d $T/test-classes
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --custom-package com.galdelia.hydrodipro --extra-packages "$pkgs" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galdelia.hydrodipro
PROPS
