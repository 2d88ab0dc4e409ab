#!/usr/bin/env bash
# Android build step that pom.xml runs in the initialize phase. Maven puts no AAR on a class path
# and has no resource compiler, so this unpacks the AARs and jars that dependency:copy placed in
# target/aars/{main,test} into target/classes and target/test-classes, then compiles src/main/res
# together with the AARs' res/ with Debian's aapt into the R classes of every AndroidX package and
# the resource package that Robolectric loads (named in its com/android/tools/test_config.properties).
set -euo pipefail
T=target
if [ ! -f $T/aar/.done ]; then
    rm -rf $T/aar && mkdir -p $T/aar
    for scope in main test; do
        out=$T/classes
        if [ $scope = test ]; then out=$T/test-classes; fi
        mkdir -p $out
        for f in $T/aars/$scope/*; do
            case $f in
                *.jar) unzip -qo "$f" -d $out ;;
                *.aar)
                    d=$T/aar/$(basename "$f" .aar)
                    unzip -qo "$f" -d "$d"
                    for j in "$d"/classes.jar "$d"/libs/*.jar; do
                        if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
                    done ;;
            esac
        done
    done
    # aapt 10 reads neither <id name=".."/> inside <resources> nor android:lStar (API 31).
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' $T/aar/*/res/values*/*.xml
    touch $T/aar/.done
fi

rm -rf $T/generated-sources/r
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
res=()
for r in $T/aar/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$packages" -J $T/generated-sources/r -F $T/resources.ap_
# The committed R.java keeps its ids (pinned by res/values/public.xml) and is the one compiled.
rm $T/generated-sources/r/rs/evnezo/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=rs.evnezo
EOF
