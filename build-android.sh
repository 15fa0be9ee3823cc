#!/bin/bash
# Unpacks the AARs into target/classes and builds R classes and resources.ap_ with aapt.
set -euo pipefail
T=target; X=$T/aarx; G=$T/gen; rm -rf $X $G; mkdir -p $X $G $T/classes $T/test-classes/com/android/tools
S=(-S src/main/res); P=()
for a in $T/aars/*.aar; do
  d=$X/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] || continue; unzip -qo $j -d $T/classes; done
  if [ -d $d/res ]; then
    rm -f $(grep -lr 'android:windowSplashScreen' $d/res/values-v3* 2>/dev/null)
    sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' $d/res/values*/*.xml 2>/dev/null || true
    S+=(-S $d/res)
  fi
  if [ -s $d/R.txt ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
M=$T/AndroidManifest.xml
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' src/main/AndroidManifest.xml > $M
aapt package -f -m --auto-add-overlay --no-version-vectors -M $M "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $G -F $T/resources.ap_ --extra-packages $(IFS=:; echo "${P[*]}")
javac -nowarn -d $T/classes $(find $G -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/$M $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
