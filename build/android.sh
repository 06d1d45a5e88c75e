#!/usr/bin/env bash
# Android part of the build, run by Maven (generate-sources): puts the AARs' classes on the class
# path, makes R for the app and every library package with Debian's aapt, packs the resources and
# assets, and tells Robolectric where they are.   usage: android.sh TARGET_DIR
set -euo pipefail
target=$1
out=${2:-$target}            # where R sources and the resource package go (the check script uses its own)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/libres"
packages=()
res_args=()
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  [[ -d $dir ]] || mkdir -p "$dir" && unzip -q -o "$aar" "classes.jar" "libs/*" "res/*" "AndroidManifest.xml" -d "$dir" 2>/dev/null || true
done
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  dest="$target/classes"
  [[ $name == monitor-* ]] && dest="$target/test-classes"
  if [[ ! -e $dir/.unpacked ]]; then
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      [[ -f $jar ]] && { unzip -qq -o "$jar" -x 'META-INF/*' -d "$dest" 2>/dev/null || [[ $? == 11 ]]; }
    done
    if [[ -d $dir/res && $name != support-* && $name != *-1.1.1 ]]; then
      rm -rf "$target/libres/$name"; cp -r "$dir/res" "$target/libres/$name"
      # aapt v1 wants: <item type="id"> for <id>, no format on android: attrs, @+id for forward ids
      find "$target/libres/$name" -path '*/values*/*.xml' -exec perl -pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
      find "$target/libres/$name" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  [[ $name == monitor-* ]] && continue
  case $name in support-fragment-*|support-compat-*|runtime-1.1.1|viewmodel-1.1.1) continue ;; esac  # classes only
  [[ -d $target/libres/$name ]] && res_args+=(-S "$target/libres/$name")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $pkg ]] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx tek.games.net.jigsawpuzzle | paste -sd:)
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
assets=(); [[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=tek.games.net.jigsawpuzzle
PROPS
