#!/usr/bin/env bash
# Build step, run by maven-antrun with every AAR the build depends on: unpacks each AAR, puts its
# classes in target/classes, then makes R and the resources apk (target/app.apk) with Debian's aapt.
set -e
out=target/aar res=()
mkdir -p $out target/classes target/generated-sources/r
for aar in "$@"; do
  dir=$out/$(basename "$aar" .aar)
  mkdir -p $dir && unzip -qo "$aar" -d $dir
  [ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d target/classes -x 'META-INF/*'
  [ -d $dir/res ] || continue
  # aapt v1 knows neither <id/> nor the API 31 attribute android:lStar.
  sed -i -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $dir/res/values/values.xml 2>/dev/null || true
  res+=(-S $dir/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/app.apk \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
