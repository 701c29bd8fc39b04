#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources: unpacks each AAR (classes onto the class paths,
# res/ to aapt) and runs Debian's aapt for the R classes and the resources apk that Robolectric loads.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=()
for f in "$out"/aar-files/*.aar; do
    name=$(basename "$f" .aar)
    dir="$out/aar/$name"
    if [ ! -f "$dir.done" ]; then
        rm -rf "$dir"
        unzip -q -o "$f" -d "$dir"
        # Robolectric's own AARs go on the test class path only
        case "$name" in
            androidx.test*) dest="$out/test-classes" ;;
            *) dest="$out/classes" ;;
        esac
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # exit code 11: the jar has no META-INF to leave out
            [ ! -f "$j" ] || unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
        done
        touch "$dir.done"
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
pkgs=com.jalmetix.jalmetixSDK:androidx.appcompat:androidx.appcompat.resources:androidx.browser:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.media:androidx.recyclerview:androidx.startup:com.daimajia.androidanimations.library:com.facebook.common:com.facebook.login:com.google.android.gms.auth.api:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps:com.google.firebase.messaging:com.kyleduo.switchbutton:com.pierfrancescosoffritti.androidyoutubeplayer:info.hoang8f.android.segmented:me.dm7.barcodescanner.core:net.danlew.android.joda
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" 2>&1 | { grep -v 'nothing matches overlay file' || true; }
