#!/usr/bin/env bash
# Run by Maven (generate-sources): fetches Capacitor Android from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/libs, and compiles the resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=target
cap=$t/npm/node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm install --prefix $t/npm --no-save --no-package-lock @capacitor/android@7.6.10
rm -rf $t/aar $t/assets && mkdir -p $t/aar $t/classes $t/assets $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
for f in $t/libs/*; do
  n=$(basename "$f")
  case $n in
    *.jar) unzip -qo "$f" -d $t/classes ;;
    *.aar)
      unzip -qo "$f" -d $t/aar/$n
      unzip -qo $t/aar/$n/classes.jar -d $t/classes
      v=$t/aar/$n/res/values/values.xml
      if [ -f $v ]; then
        sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' \
          -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' $v
      fi
      [ -d $t/aar/$n/res ] && res+=(-S $t/aar/$n/res) ;;
  esac
done
cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
mkdir -p $t/classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.yourcompany.crmmessenger\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
