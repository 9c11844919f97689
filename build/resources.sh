#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs' classes onto the class path,
# links the app's and the AARs' resources with Debian's aapt into one resource APK, writes every
# R class, and tells Robolectric where the APK, the manifest and the assets are.
# With the argument "r" it only links again (the AARs already unpacked).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
if [ "${1:-}" != r ]; then
    rm -rf "$T/aar" "$T/aar-classes"
    mkdir -p "$T/aar" "$T/aar-classes" "$T/classes" "$T/test-classes"
    for aar in "$T"/aars/*.aar; do
        name=$(basename "$aar" .aar); dir=$T/aar/$name
        unzip -q -o "$aar" -d "$dir"
        out=$T/aar-classes; case "$name" in monitor-*|espresso-*) out=$T/test-classes;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
    done
    cp -r "$T/aar-classes/." "$T/classes/"
    # aapt 1 reads ids only as <item type="id">.
    sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$T"/aar/*/res/values/values.xml
    # core names android:lStar (API 31), which the API 29 framework that aapt links against lacks.
    sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar"/>#; s#<attr format="float" name="lStar"/>#&<attr format="float" name="android_lStar"/>#' "$T"/aar/core-1.*/res/values/values.xml
fi
res=(); pkgs=(cz.dorvezo.gui cz.dorvezo.gui.softphone cz.dorvezo.libsoftphone)
for dir in "$T"/aar/*; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools" src/main/assets
log=$T/aapt.log
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_" >"$log" 2>&1 || { cat "$log"; exit 1; }
grep -v "nothing matches overlay" "$log" || true
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=cz.dorvezo.cloudsoftphone
PROPS
