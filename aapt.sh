#!/usr/bin/env bash
# Build step that Maven runs at generate-sources: unpacks each AAR that copy-dependencies put in
# target/aar, puts its classes in target/classes, and has aapt make R (for the app and for each
# AAR's package) and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
res=()
packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -J target/generated-sources/r -F target/resources.ap_
