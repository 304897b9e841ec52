#!/usr/bin/env bash
# Links src/main/res with every AAR's res/ through Debian's aapt v1: R.java for the app and for each library package
# (target/generated-sources/r), the resource apk target/resources.ap_, and the test config that points Robolectric at them.
set -euo pipefail
framework=$1
root=$(cd .. && pwd)
libs=$root/android-libs/target/aar
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
args=(-S "$root/src/main/res")
for d in "$libs"/*/res; do [ -n "$(ls -A "$d")" ] && args+=(-S "$d"); done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" "${assets[@]}" \
  --extra-packages "$(paste -sd: "$libs/packages")" -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<CONF
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.misaren.fbrowser
android_merged_assets=$root/src/main/assets
CONF
