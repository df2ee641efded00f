#!/bin/sh
# Run by Maven (generate-sources): unpacks the AARs in target/aar into target/classes, has Debian's aapt
# make R for the app and each library, and points Robolectric at the linked resources.
set -e
t=target; x=$t/aar-unpacked
rm -rf $x $t/gen; mkdir -p $x $t/gen $t/classes/com/android/tools
res=""; packages=""
for aar in $t/aar/*.aar; do
  d=$x/$(basename $aar .aar); unzip -q -o $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -q -o $jar -d $t/classes; done
  if [ -d $d/res ]; then
    # aapt 10 knows neither <id name=…/> nor android:lStar.
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res="$res -S $d/res"
  fi
  [ -s $d/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J $t/gen -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.prirevel.dl\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
