#!/bin/bash
# Compiles src/main/res with the AARs' resources into target/resources.ap_ with Debian's aapt,
# writes R.java for the app's package, app.nav and each AAR's package, and
# the test_config.properties through which Robolectric loads the binary resources.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/app/target
aars=$root/deps/target/aars
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() assets=() packages=app.nav
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
for dir in "$aars"/*; do
  case $(basename "$dir") in monitor|espresso-idling-resource) continue;; esac
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -0 zip -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" --extra-packages "$packages" \
  "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=de.valrovik.guide.lappwald.bikern
PROPS
