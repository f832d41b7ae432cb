#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes and links the app's, the stand-ins' and the
# libraries' resources with Debian's aapt: R sources in target/gen, the resource apk for Robolectric
# in target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf gen lib-res ids aar && mkdir -p classes gen lib-res ids/values aar
res=() pkgs=(com.zipoapps.premiumhelper)
for a in aars/*.aar; do
  n=$(basename "$a" .aar) d=aar/$n/
  unzip -qo "$a" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
  if [ -d "$d"res ]; then cp -r "$d"res "lib-res/$n" && res+=(-S "lib-res/$n"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
# Debian's aapt knows neither <id> tags nor a format on attributes of the android namespace.
find lib-res -name '*.xml' -path '*/values*' -exec sed -i -E \
  -e 's/<id name=("[^"]*")/<item type="id" name=\1/g' \
  -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
# Libraries refer to ids that only a later layout declares with @+id.
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' lib-res ../src/main/res ../stubs/res | sort -u | sed -E 's|@\+id/(.*)|<item type="id" name="\1"/>|'
  echo '</resources>'; } > ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S ../stubs/res \
  "${res[@]}" -S ids -I /usr/share/android-framework-res/framework-res.apk -J gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
