#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the androidx AARs' classes in target/classes,
# links the app's and the AARs' resources with Debian's aapt into R.java and app.ap_, tells
# Robolectric where they are, and makes the certificate that the service stand-in serves.
set -euo pipefail
target=$1
aars=$target/aars
res_args=()
packages=()
rm -rf "$target/aar"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    unzip -q -o "$aar" -d "$dir"
    case $aar in */test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads neither <id name="X"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res_args+=(-S "$dir/res")
    fi
    # An AAR whose R.txt lists symbols has classes that read its own R.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
manifest=$PWD/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --custom-package com.vellelin.vpn --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/app.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/app.ap_
android_custom_package=com.vellelin.vpn
EOF
if [ ! -f "$target/stub-tls.p12" ]; then
    keytool -genkeypair -keystore "$target/stub-tls.p12" -storetype PKCS12 -storepass password \
        -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext SAN=dns:www.service.example,dns:api.ipify.org,dns:one.one.one.one 2>/dev/null
    keytool -exportcert -keystore "$target/stub-tls.p12" -storepass password -alias stub \
        -file "$target/stub.cer" 2>/dev/null
    keytool -importcert -noprompt -keystore "$target/stub-trust.p12" -storetype PKCS12 \
        -storepass password -alias stub -file "$target/stub.cer" 2>/dev/null
fi
