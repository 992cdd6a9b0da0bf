#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs copied to target/aar: the classes of the app's
# own ones go to target/classes, those only the tests use to target/test-classes. aapt then links
# the app's res with theirs into R (target/generated-sources/r) and target/resources.ap_.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar/x" "$t/assets"
mkdir -p "$t/aar/x" "$t/assets" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in $(cd "$t/aar/all" && find . -name '*.aar' | sort); do
    x=$t/aar/x/${aar//\//_}
    mkdir -p "$x" && (cd "$x" && jar xf "$t/aar/all/$aar")
    out=$t/test-classes
    if [ -f "$t/aar/main/$aar" ]; then
        out=$t/classes
        if [ -d "$x/res" ]; then
            res+=(-S "$x/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
        fi
        [ ! -d "$x/assets" ] || cp -r "$x/assets/." "$t/assets/"
    fi
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
        [ ! -f "$j" ] || (cd "$out" && jar xf "$j")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A "$t/assets" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
