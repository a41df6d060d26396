#!/bin/bash
# Build step (run by the pom in generate-sources): unpacks the aar dependencies, puts their
# classes on the class path, compiles the resources with aapt, gives the resource table its
# two packages and tells Robolectric where the manifest and the resource apk are.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-classes $T/test-classes/com/android/tools $T/generated-sources/aapt $T/aar-unpacked
sdirs=(-S src/main/res)
pkgs=tv.evnono.fiesta.res
for aar in $(find $T/aars -name '*.aar' | sort); do
    rel=${aar#$T/aars/}; d=$T/aar-unpacked/${rel%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && unzip -qo "$OLDPWD/$aar")
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $T/aar-classes
        done
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        sdirs+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
    fi
done
cp -r $T/aar-classes/. $T/classes/
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets "${sdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
    -F $T/fiesta.apk --custom-package tv.evnono.fiesta.config --extra-packages "$pkgs"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/fiesta.apk
PROPS
