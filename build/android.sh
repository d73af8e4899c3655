#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the AARs' classes on the class path, makes R and the
# resource package with Debian's aapt, and builds the native engine's stand-in libraries with gcc.
# Argument: the JDK's home (for the JNI headers).
set -euo pipefail
jdk=$1; t=target
rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/generated-sources/r $t/native $t/test-classes/com/android/tools
res=(); pkgs=()
for a in $t/aar-files/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects the short <id name="x"/> form and the android:lStar attribute
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=jp.co.valriria.subscription.Disgaearefine
PROPS
cc=(gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux")
"${cc[@]}" -o $t/native/libVKC.so stubs/native/vkc.c
"${cc[@]}" -o $t/native/libdis1_app.so stubs/native/engine.c
"${cc[@]}" -o $t/native/libdis1_appVK.so stubs/native/engine.c
