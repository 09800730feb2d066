#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to target/aar: unpacks each AAR and
# puts its classes on the compile and test class paths (target/classes), then links the resources
# with Debian's aapt into R classes for this library and every AAR, and into the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
resources=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/r" "$target/test-classes/com/android/tools"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 knows ids declared as <item type="id">, not aapt2's <id name="x"/>.
        sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' "$dir"/res/values/*.xml 2>/dev/null || true
        resources+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" -J "$target/r" --extra-packages "$extra" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obrizo.livescorecard
EOF
