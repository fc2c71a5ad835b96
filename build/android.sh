#!/bin/sh
# Prepares the build: stages the sources that compile now, unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes go to target/aar-classes) and links
# all resources with aapt into R.java (for every package whose code says R.) and a resource APK.
set -e
t=target
# The staged build: every file under src/main/java except those in build/pending.txt.
rm -rf $t/staged; mkdir -p $t/staged; cp -r src/main/java/. $t/staged/
sed 's/#.*//; s/[[:space:]]*$//' build/pending.txt | while read -r f; do [ -z "$f" ] || rm -f "$t/staged/$f"; done
for f in $t/aar/*.aar; do d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; done
res=""; pkgs=""
for d in $t/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/aar-classes
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  if [ -d "$d/res" ]; then res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"; fi
done
# the project's packages whose code refers to R
for p in a7 app app.audio.browser app.cameraui app.colors app.draft app.editor app.editor5 app.gallery app.picker app.res \
  app.res.ids app.res.misc app.resources app.timeline app.timeline.ids app.ui app.ui.main com.fenriro.sdk.veui editor effects gallery garnerex \
  res resources resources.ids ui uiresources veui videoeditor; do pkgs="$pkgs:$p"; done
mkdir -p $t/generated-sources/r $t/classes/com/android/tools $t/res-compat/values
# aapt 1 needs these declared before material's layouts refer to them
cat > $t/res-compat/values/compat.xml <<X
<resources><attr name="barrierMargin" format="dimension"/><item type="id" name="material_clock_period_am_button"/><item type="id" name="material_timepicker_ok_button"/></resources>
X
res="$res -S $t/res-compat"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "${pkgs#:}"
cat > $t/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fenriro.sdk.ve
P
# The engine's native media library stand-in (stubs/native/ve_sdk.c) on Debian's FFmpeg, for the tests' java.library.path.
mkdir -p $t/native
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" stubs/native/ve_sdk.c -o $t/native/libnative-ve-sdk.so \
  $(pkg-config --cflags --libs libavformat libavcodec libavutil)
