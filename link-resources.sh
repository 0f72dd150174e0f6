#!/bin/sh
# Build step (run by pom.xml): puts the unpacked AARs' classes on the class path, and links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_, with an
# R class for each library. The app's own R stays the committed R.java, whose ids res/values/public.xml pins.
set -e
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/classes target/generated-sources/r target/assets
res="-S src/main/res -S $CAPACITOR/res"
packages=com.getcapacitor.android
for file in target/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" classes.jar 'res/*' AndroidManifest.xml -d "$aar" || true
    if [ -f "$aar/classes.jar" ]; then unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*'; fi
    if [ -d "$aar/res" ]; then
        # this aapt reads ids only in their long form, and its framework (API 29) lacks android:lStar
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res="$res -S $aar/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
done
cp -r src/main/assets/. target/assets/
cp $CAPACITOR/assets/native-bridge.js target/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -I "$FRAMEWORK" -M src/main/AndroidManifest.xml \
    $res -A target/assets -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$packages"
rm -rf target/generated-sources/r/com/ixradex
# androidx.core reads android:lStar's index: give it that of its own lStar attribute
find target/generated-sources/r -name R.java -exec sed -i \
    's/\( *public static int ColorStateListItem_\)lStar = \(.*\);/&\n\1android_lStar = \2;/' {} +
