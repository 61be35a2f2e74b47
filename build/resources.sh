#!/usr/bin/env bash
# Builds the resource table and R classes with Debian's aapt from src/main/res and the AARs' res/.
# aapt 1 reads neither <id name=..> nor android:lStar (API 31), so library values are rewritten first.
set -euo pipefail
t=target
rm -rf $t/libres $t/gen $t/res $t/aapt && mkdir -p $t/libres $t/gen $t/aapt
cp -r src/main/res $t/res
python3 build/public.py src/main/java/cn/draridex/jiyi/R.java src/main/res $t/res/values/public.xml
args=() pkgs=() assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for d in $t/aar/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); cp -r "$d/res" "$t/libres/$n"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  args+=(-S "$t/libres/$n")
done
find $t/libres -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' -e 's/ (android|app):lStar="[^"]*"//g'
# Debian's framework-res predates localeConfig and the newer foreground service types; aapt gets a
# copy without them, Robolectric reads the manifest itself.
sed -E 's/ android:(localeConfig|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -S $t/res "${assets[@]}" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)" \
  > $t/test-classes/com/android/tools/test_config.properties
