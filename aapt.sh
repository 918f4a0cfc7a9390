#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes onto the class path, res/ to aapt) and makes R and the packaged
# resources (target/resources.ap_, read by Robolectric) with Debian's aapt. Run by the pom: aapt.sh TARGET MAIN_AARS TEST_AARS
set -eu
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() packages=()
unpack() { # AAR, folder for its classes
    local dir="$target/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 knows no <id name="x"/> shorthand
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in $2; do unpack "$aar" "$target/classes"; done
for aar in $3; do unpack "$aar" "$target/test-classes"; done
# android:lStar (API 31) is missing from the API 29 framework-res.apk: a one-attribute android package gives it
lstar="$target/aar/lstar"
mkdir -p "$lstar/res/values"
echo '<manifest package="android"/>' > "$lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$lstar/res/values/attrs.xml"
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -I "$lstar/lstar.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name '*.java')
