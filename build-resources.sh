#!/usr/bin/env bash
# Build step run by pom.xml: unzips each AAR dependency, puts its classes into the app's class
# output, and runs aapt over the app's and the AARs' resources to make R.java and the resource table.
# Arguments: <aar dir> <generated R dir> <resource .ap_> <classes dir> <framework-res.apk>
set -euo pipefail
aars=$1 gen=$2 apk=$3 classes=$4 framework=$5
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$gen" "$classes"
res_args=() packages=io.rong.imkit
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt 1 rejects <id name="x"/> in values files.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    fi
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*'; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I "$framework" -J "$gen" --extra-packages "$packages" -F "$apk"
