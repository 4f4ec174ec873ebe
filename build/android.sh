#!/bin/sh
# Puts the AndroidX AARs on Maven's class paths and links the app's resources with Debian's aapt2.
set -e
T=target; G=$T/android; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $G; mkdir -p $G/res $G/r $T/classes $T/test-classes/com/android/tools
unpack() { # aar, class folder
  d=$G/aar/$(basename $1 .aar); mkdir -p $d; unzip -qo $1 -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $2; done
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $G/res/$(basename $d).zip; fi
  if [ -s $d/R.txt ]; then pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); fi
}
for a in $T/aar/compile/*.aar $T/aar/runtime/*.aar; do unpack $a $T/classes; done
for a in $T/aar/test/*.aar; do unpack $a $T/test-classes; done
aapt2 compile --dir src/main/res -o $G/app.zip
aapt2 link -o $G/app.apk -I $FW --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --auto-add-overlay $(for z in $G/res/*.zip; do echo -R $z; done) -R $G/app.zip \
  --java $G/r --extra-packages ${pkgs#:}
javac -nowarn -d $T/classes $(find $G/r -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$G/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.brimelix.remote
P
