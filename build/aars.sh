#!/bin/bash
# Unpacks the AARs that Maven fetched (classes into target/classes, res/ for aapt) and links the
# app's resources with theirs against Debian's framework-res.apk; aapt writes R for every package.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/empty-sourcepath $T/generated-sources/r
rm -rf $T/aar-res $T/aar-classes; mkdir -p $T/classes $T/aar-res $T/aar-classes
res_args=(); packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name; mkdir -p "$dir"
  unzip -q -o "$aar" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/aar-classes -x 'META-INF/*' >/dev/null 2>&1 || true; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
cp -r $T/aar-classes/. $T/classes/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/app.ap_
