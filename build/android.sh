#!/usr/bin/env bash
# Android steps of the Maven build (called from pom.xml through maven-antrun-plugin):
#   prepare    unpack the AARs that maven-dependency-plugin copied, their classes into target/classes
#   resources  make R classes and the resource apk with Debian's aapt
#   test       unpack the test AARs into target/test-classes and write Robolectric's test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar folder, $2 classes folder, $3 list of aars to skip, $4 where to unzip them
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        grep -qx "$name" "$3" 2>/dev/null && continue
        out="$T/aar-x/$4/$name"
        if [ ! -d "$out" ]; then
            mkdir -p "$out" && unzip -qo "$aar" -d "$out"
            # aapt v1 reads neither aapt2's <id name=…/> shorthand nor API 31's android:lStar
            find "$out/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name=|<item type="id" name=|g' -e '/<attr name="android:lStar"\/>/d' {} + 2>/dev/null || true
        fi
        for jar in "$out/classes.jar" "$out"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
    rm -f "$2/module-info.class" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
}

case "$1" in
prepare)
    unpack "$T/aar/main" "$T/classes" /dev/null main
    ;;
resources)
    out="$T/generated-sources/r"
    rm -rf "$out" && mkdir -p "$out"
    args=() pkgs=()
    for d in "$T"/aar-x/main/*/; do
        [ -d "$d/res" ] && args+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$p" ] && [ "$p" != uk.co.elvilio.app ] && [ -d "$d/res" ] && pkgs+=("$p")
    done
    extra=$(IFS=:; echo "${pkgs[*]}")
    aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
        -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${args[@]}" \
        -J "$out" --extra-packages "$extra" -F "$T/resources.ap_" \
        --min-sdk-version 26 --target-sdk-version 35
    # the committed app/R.java is the one compiled
    rm -f "$out/uk/co/elvilio/app/R.java"
    ;;
test)
    ls "$T/aar/main" | sed 's/\.aar$//' > "$T/aar/main.list"
    unpack "$T/aar/all" "$T/test-classes" "$T/aar/main.list" test
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.co.elvilio.app
EOF
    ;;
esac
