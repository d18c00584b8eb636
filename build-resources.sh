#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by exec-maven-plugin before compiling: unpacks
# the AARs that copy-dependencies put in target/aar/{main,test}, runs Debian's aapt (v1) over
# src/main/res and the AARs' res/, and tells Robolectric where the app's resources are.
set -euo pipefail
T=target
rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
resources=() packages=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    dir="$T/aar/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out="$T/classes"; [[ $aar == */test/* ]] && out="$T/test-classes"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 knows no <id name="x"/>, only its older form.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        resources+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The committed R.java stands for the app's own R: the ids aapt gave must be the ones it holds.
ids() {
    sed 's/final //' "$1" | awk '/static class/ { c = $4 } /static int [A-Za-z0-9_]+ *=/ { gsub(/[=;]/, " "); print c "." $4, $5 }' |
        while read -r name value; do echo "$name $((value))"; done | LC_ALL=C sort -k1,1
}
generated="$T/generated-sources/r/com/zenretor/webview/R.java"
differ=$(LC_ALL=C join <(ids src/main/java/com/zenretor/webview/R.java) <(ids "$generated") | awk '$2 != $3')
if [ -n "$differ" ]; then echo "aapt gave other ids than R.java (name, R.java, aapt): $differ" >&2; exit 1; fi
rm "$generated"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenretor.webview
EOF
