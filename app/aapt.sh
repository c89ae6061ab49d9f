#!/usr/bin/env bash
# Builds the resource package (resources.ap_, with the assets) and the R classes of the app, the
# library and every AAR, with Debian's aapt against Debian's framework-res.
set -euo pipefail
cd "$(dirname "$0")"
aars=../android-libs/target/aar
out=target
mkdir -p "$out/generated-sources/r"
res_args=()
packages=com.eltavex.gclib
for aar in "$aars"/*/; do
    [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A ../src/main/assets \
    -F "$out/resources.ap_" \
    -J "$out/generated-sources/r" \
    --extra-packages "$packages"
