#!/usr/bin/env bash
# Run by Maven in generate-sources. Puts the classes of each AAR in target/aars into target/classes,
# then has Debian's aapt make the R classes of Capacitor and the AARs and the resource apk that
# Robolectric reads, from the app's res, Capacitor's res and assets and each AAR's res.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$target/classes" "$target/generated-sources/r"
resources=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt takes an id only as <item type="id" .../>
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A "$capacitor/assets" \
    -I "$target/android-all-14.jar" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
