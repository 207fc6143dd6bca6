#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path and links src/main/res with the
# AARs' resources by aapt2 against Debian's framework-res.apk, writing R for ee.fm.err and each library package.
set -euo pipefail
t=target
rm -rf $t/aar $t/flat $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/classes $t/generated-sources/r
packages=()
resources=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/classes; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        rm -rf "$dir/res/values-v31"   # API 31 attributes that the API 29 framework lacks
        aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
        resources+=(-R $t/flat/$name.zip)
    fi
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${resources[@]}" -R $t/flat/app.zip --java $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $t/resources.ap_
