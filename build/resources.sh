#!/bin/bash
# Unpacks the AndroidX AARs (classes onto the class path, res for aapt), then makes R and the
# resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar/res
res=(-S src/main/res)
pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
    if [ -d "$d/res" ] && [ $out = $t/classes ]; then
        # framework-res is API 29 and lacks newer attributes such as android:lStar.
        grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# aapt knows no foreground-service type newer than API 29; Robolectric reads the manifest itself.
sed '/foregroundServiceType/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages $extra} \
    -M $t/AndroidManifest.xml "${res[@]}" -I $fw \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.cloudflex.vpn.secured
PROPS
