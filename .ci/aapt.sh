# Links the app's resources with every support-library AAR's (Debian's aapt), generates R, and
# unpacks each AAR's classes onto the class path; Robolectric reads the linked resources file.
set -e
t=${1:-$PWD/target}; mkdir -p $t/generated-sources/r $t/classes/com/android/tools
res=(); pk=()
for f in $t/aar/*.aar; do
  d=${f%.aar}; mkdir -p $d; (cd $d && jar xf $f && cd $t/classes && jar xf $d/classes.jar)
  [ -d $d/res ] && res+=(-S $d/res)
  pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pk[*]}") -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ca.gc.dfatd.travel.android\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/classes/com/android/tools/test_config.properties
