#!/usr/bin/env bash
# Run by Maven before compile: unpacks the androidx AARs (classes into target/classes, the test
# ones into target/test-classes), packages src/main/res with them through Debian's aapt, and
# tells Robolectric where the packaged resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$target/aar/unpacked" "$target/generated-sources/aapt"
mkdir -p "$target/aar/unpacked" "$target/generated-sources/aapt" "$target/classes" \
    "$target/test-classes/com/android/tools"

unpack() { # unpack AAR CLASSES_DIR
    local dir=$target/aar/unpacked/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

res=() packages=()
for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt v1 reads only <item type="id">, not the <id> tag newer AARs use.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
# The app's own R.java is part of the sources, with its fixed ids.
rm "$target/generated-sources/aapt/com/valnonix/manager/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.valnonix.manager
PROPS
