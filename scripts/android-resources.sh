#!/usr/bin/env bash
# Does what the Android build tools would do for this Maven build: unzips each AAR, puts the
# classes of its classes.jar (and of its libs/*.jar) into target/classes as an APK would hold them,
# and runs Debian's aapt once over the app's and every AAR's resources, which writes the R classes
# (the app's and each library's) and the compiled resources Robolectric loads (target/resources.ap_).
# Usage: android-resources.sh <folder of .aar files> <target folder>
set -euo pipefail
aars=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes
exploded=$target/aar-exploded
mkdir -p "$classes" "$exploded" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$exploded/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

# The test-only AARs (Robolectric's androidx.test) give their classes to the tests alone.
for aar in "$target"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$exploded/test-$(basename "$aar" .aar)
    mkdir -p "$dir" "$target/test-classes"
    unzip -q -o "$aar" classes.jar -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
