#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR that copy-dependencies left in
# target/aars, puts its classes where compile and tests see them, then has aapt make R for the app
# and for each AAR's package, and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
t=target
res=""
packages=""
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res -A src/main/assets \
    -J $t/generated-sources/r -F $t/resources.apk --extra-packages "${packages#:}"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.music.kadem.audio
PROPS
