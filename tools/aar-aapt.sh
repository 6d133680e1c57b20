#!/bin/bash
# Unpacks the support-library AARs (Maven puts no AAR on a class path) and runs Debian's aapt once:
# it makes R.java for the app and for each library package, and target/app.ap_ for Robolectric.
# Usage: aar-aapt.sh <target dir> <generated sources dir>
set -e
target=$1
gen=$2
base=$(cd "$(dirname "$0")/.." && pwd)
res_args=()
packages=(eu.janmuller.android.simplecropimage)
for aar in "$target"/aars/*/*.aar; do
    [ -e "$aar" ] || continue
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    if [ "$scope" = test ]; then classes="$target/test-aar-classes"; else classes="$target/classes"; fi
    if [ ! -e "$dir/.done" ]; then
        mkdir -p "$dir" "$classes"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        rm -rf "$classes/META-INF"
        touch "$dir/.done"
    fi
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -e "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app.ap_"
