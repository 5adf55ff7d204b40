#!/bin/bash
# Builds what Maven can't: puts the AARs' classes on the class path, compiles all resources with Debian's
# aapt into target/app.apk (and the library R classes) and names that apk to Robolectric.
set -eo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar/x $t/r $t/assets
mkdir -p $t/aar/x $t/r $t/assets $t/classes/com/android/tools $t/lstar/res/values
res="" pkgs=""
for a in $t/aar/*.aar; do
  d=$t/aar/x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # aapt 1 knows no <id name=…/> shorthand
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# android:lStar (API 31) is past framework-res's API 29: a tiny package holds it at its real id
cat > $t/lstar/res/values/lstar.xml <<'X'
<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>
X
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $fw -F $t/lstar.apk
cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
  -I $fw -I $t/lstar.apk -A $t/assets -J $t/r --custom-package com.getcapacitor.android \
  --extra-packages ${pkgs#:} -F $t/app.apk |& { grep -v 'entry' >&2 || true; }
echo "android_resource_apk=$t/app.apk" > $t/classes/com/android/tools/test_config.properties
