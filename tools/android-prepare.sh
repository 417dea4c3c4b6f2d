#!/usr/bin/env bash
# android-prepare.sh unzip LIBS_TARGET: unzips the AARs that maven-dependency-plugin copied into
#   LIBS_TARGET/aar-files and puts their classes (and jars) into LIBS_TARGET/classes.
# android-prepare.sh aapt LIBS_TARGET APP_TARGET MAIN: compiles the AARs' res with the app's (MAIN/res,
#   MAIN/AndroidManifest.xml, MAIN/assets) by Debian's aapt into R.java (APP_TARGET/generated-sources/aapt) and
#   the resource APK that Robolectric loads (APP_TARGET/resources.ap_), with its test_config.properties.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mode=$1; libs=$2
if [ "$mode" = unzip ]; then
  mkdir -p "$libs/aar" "$libs/classes"
  for aar in "$libs"/aar-files/*.aar; do
    dir="$libs/aar/$(basename "$aar" .aar)"
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$libs/classes"; fi
    done
    if [ -d "$dir/res" ]; then python3 "$here/fix-res.py" "$dir/res"; fi
    touch "$dir/.done"
  done
  exit 0
fi
app=$3; main=$4
res_args=(); packages=()
for dir in "$libs"/aar/*/; do
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "it.miliaris.ersalute:${packages[*]}")
mkdir -p "$app/generated-sources/aapt" "$app/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res_args[@]}" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$app/generated-sources/aapt" -F "$app/resources.ap_"
# aapt v1 takes no res/navigation folder: the graphs live in res/xml, and R gets a navigation class with their ids.
python3 "$here/fix-res.py" --navigation "$app/generated-sources/aapt"
cat > "$app/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$app/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=calvidex.it.ersalute
PROPS
