#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and runs aapt over the app's and their
# resources: library R classes, the resource table Robolectric loads, and its config file.
set -euo pipefail
base=$1
framework=$2
target=$base/target
work=$target/android
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/res" "$work/assets" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools" "$target/tmp"

unknown_attrs='android:lStar'
res_args=()
packages=()
for scope in main test; do
    dest=$target/classes
    [ "$scope" = test ] && dest=$target/test-classes
    for aar in "$target"/aar/"$scope"/*/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -d "$work/res/$name" ] && continue
        dir=$work/aar/$name
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            cp -r "$dir/res" "$work/res/$name"
            find "$work/res/$name" -name '*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e "/$unknown_attrs/d" {} +
            res_args+=(-S "$work/res/$name")
            packages+=("$package")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$work/resources.ap_"
# The app's own R is the hand-written one in src/main/java.
rm -f "$target/generated-sources/r/com/caltatro/edge/gate/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$work/assets
android_resource_apk=$work/resources.ap_
android_custom_package=com.caltatro.edge.gate
EOF
