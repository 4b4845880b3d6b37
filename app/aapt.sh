#!/usr/bin/env bash
# Runs Debian's aapt over the app's res and every AAR's res: writes R for the app and each library package,
# and the resource APK that Robolectric's binary resource mode reads.
# usage: aapt.sh <src/main> <aar dir> <framework-res.apk> <R out dir> <resource apk out>
set -euo pipefail
main=$1 aars=$2 framework=$3 rdir=$4 apk=$5
args=() packages=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$rdir" -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  -I "$framework" --extra-packages "$extra" -F "$apk"
