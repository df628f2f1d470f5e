#!/usr/bin/env bash
# Compiles the app's resources as an Android build would, with Debian's aapt (aapt1) against API 29's
# framework-res.apk: the manifest, src/main/res, Capacitor's res and every AAR's res, with the assets, into
# target/resources.ap_ and the R classes under target/generated-sources/r. The AARs' classes go into
# target/classes. Run by Maven (pom.xml) after the AARs are copied into target/aar.
set -eu
cd "$(dirname "$0")/.."
T=target; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar/x $T/generated-sources/r $T/assets
mkdir -p $T/aapt $T/aar/x $T/generated-sources/r $T/assets $T/classes $T/test-classes/com/android/tools
S=(-S src/main/res -S $CAP/res); P=com.getcapacitor.android
for a in $T/aar/*.aar; do
  d=$T/aar/x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  # aapt1 reads neither <id name=..> nor what API 29 lacks.
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g; s/<\/id>/<\/item>/g'
  grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d'
  rm -rf "$d"/res/values-v31 "$d"/res/values-v34
  S+=(-S "$d/res")
  P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
# aapt1 knows no foreground service types past API 29; the manifest Robolectric reads keeps them.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors -M $T/aapt/AndroidManifest.xml "${S[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$P" -m -J $T/generated-sources/r \
  -F $T/resources.ap_
# The committed R classes stay; core reads ColorStateListItem_android_lStar, which shares lStar's index.
rm -f $T/generated-sources/r/com/landatro/R.java $T/generated-sources/r/androidx/viewpager/R.java
find $T/generated-sources/r -name R.java | xargs sed -i 's/^\(\s*public static final int ColorStateListItem\)_lStar\( = .*\)$/&\n\1_android_lStar\2/'
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.landatro
PROPS
