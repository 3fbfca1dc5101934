#!/usr/bin/env bash
# Build step that Maven runs (pom.xml, exec-maven-plugin) after copying the AARs to target/aar:
# unpacks them, puts their classes on the class path (target/classes, test-only AARs in
# target/test-classes), compiles the resources with Debian's aapt into the apk that Robolectric
# loads, compiles the libraries' R classes and writes Robolectric's test_config.properties.
# Installs Debian's aapt and android-framework-res first when they are missing.
set -eu
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt > /dev/null || [ ! -f $framework ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res
fi
top=$PWD
t=$top/target
res=()
pkgs=()
for kind in main test; do
    out=$t/classes
    [ $kind = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t"/aar/$kind/*.aar; do
        d=$t/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$d" && mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && (cd "$out" && jar xf "$j")
        done
        if [ $kind = main ] && [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$d/res")
        fi
        if [ $kind = main ] && [ -s "$d/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I $framework -S src/main/res "${res[@]}" \
    -F "$t/app.ap_" -J "$t/gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# aapt refuses the non-ASCII asset names, so jar packs the assets.
jar uMf "$t/app.ap_" -C src/main assets
# The app's own R class is src/main/java/com/lanritor/jslot/R.java.
rm "$t/gen/com/lanritor/jslot/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$top/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
