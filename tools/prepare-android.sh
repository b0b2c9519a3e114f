#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes onto the class paths, resources for aapt),
# then runs Debian's aapt: R sources for the app and each library, and the resource apk Robolectric reads.
# Usage: prepare-android.sh <target dir> <resource apk>
set -euo pipefail
target=$1
apk=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # <aar> <dir> <classes dir>
    mkdir -p "$2"
    unzip -q -o "$1" -d "$2"
    for jar in "$2"/classes.jar "$2"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$3"
    done
    return 0
}

res_args=()
packages=()
for aar in "$aars"/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/x/$name
    unpack "$aar" "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects a few newer constructs in library resources
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr [^>]*name="android:[^"]+")\s+format="[^"]*"#\1#g' \
            -e 's#(<attr )format="[^"]*"\s+(name="android:[^"]+")#\1\2#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done
for aar in "$aars"/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$aars/main/$name.aar" ] && continue
    unpack "$aar" "$aars/x/$name" "$target/test-classes"
done

# A forward @id/x before its @+id/x (material's time picker) passes once every @+id is declared in values.
ids=$aars/ids/res/values
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$aars"/x/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
        | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
} > "$ids/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -S "$aars/ids/res" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$apk"
