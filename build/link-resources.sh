#!/usr/bin/env bash
# Links the app's resources with every AAR's res/ through Debian's aapt2, puts the AARs' classes
# into target/classes (Maven puts no AAR on a class path), writes the library R classes and the
# Robolectric test config. The committed R.java stays the app's only R (res/values/public.xml pins
# its ids). Run by Maven in generate-sources, after dependency:build-classpath wrote target/aars.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/classes/com/android/tools"

overlays=() packages=()
for aar in $(tr ':' '\n' < "$T/aars.txt" | grep '\.aar$'); do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/aar/$name.zip"
        overlays+=(-R "$T/aar/$name.zip")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

# framework-res.apk is Android 10; androidx.core wants android:attr/lStar (API 31). A tiny package
# named "android" declares just that attribute at its real id, as a second include.
mkdir -p "$T/lstar/res/values"
cat > "$T/lstar/res/values/values.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' > "$T/lstar/AndroidManifest.xml"
aapt2 compile --dir "$T/lstar/res" -o "$T/lstar/res.zip"
aapt2 link --manifest "$T/lstar/AndroidManifest.xml" \
    -o "$T/lstar/android.apk" "$T/lstar/res.zip"

aapt2 compile --dir src/main/res -o "$T/aar/app.zip"
aapt2 link -o "$T/resources.ap_" --manifest src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" -I "$T/lstar/android.apk" --auto-add-overlay \
    "${overlays[@]}" -R "$T/aar/app.zip" \
    --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$T/generated-sources/r/com/BraneVel/RCAMCapture/R.java"

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.BraneVel.RCAMCapture
PROPS
