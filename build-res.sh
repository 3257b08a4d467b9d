#!/usr/bin/env bash
# Unpacks the AAR dependencies for javac, kotlinc and Robolectric, and runs Debian's aapt over the
# app's and the AARs' resources: R for com.locknlockmall and each AAR package, and the resources apk.
# $1: the app's AARs, $2: the AARs only the tests use (':'-separated paths, from Maven).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aars && mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r

unpack() { # aar, classes dir
    local d=$t/aars/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" && rm -f "$2/META-INF/MANIFEST.MF"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/assets" ]; then assets+=(-A "$d/assets"); fi
}

res=() pkgs=() assets=()
# The resources apk serves Robolectric alone, so the tests' own assets go in beside the app's.
if [ -d src/test/assets ]; then assets+=(-A src/test/assets); fi
IFS=: read -ra app <<< "${1:-}"
for a in "${app[@]}"; do unpack "$a" $t/classes; done
IFS=: read -ra tests <<< "${2:-}"
for a in "${tests[@]}"; do unpack "$a" $t/test-classes; done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets "${assets[@]}" -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.locknlockmall
EOF
