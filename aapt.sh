#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies copied every .aar to target/aar.
# 1. unpack each AAR; its classes.jar is unzipped into target/classes (= on the compile and test classpath)
# 2. aapt v1 compiles app + library res (+ assets) into target/resources.apk and writes R.java for the app
#    package and for every library package (--extra-packages) into target/generated-sources/r
# 3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -eu
MIN_SDK=21 TARGET_SDK=34
T=$PWD/target S= P=
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S="$S -S $d/res"
  fi
  [ ! -s "$d/R.txt" ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# "merged" manifest = app manifest + uses-sdk (Robolectric takes targetSdkVersion from this file, not from the apk)
sed "s#<application#<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    &#" \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M "$T/AndroidManifest.xml" \
  -S src/main/res $S -A src/main/assets -J "$T/generated-sources/r" -F "$T/resources.apk" --extra-packages "${P#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$T/AndroidManifest.xml" "$T/resources.apk" \
  > "$T/test-classes/com/android/tools/test_config.properties"
