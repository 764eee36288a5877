#!/usr/bin/env bash
# Android resource step of the Maven build (BUILD-NOTES): unpacks the AARs that
# dependency:copy-dependencies left in target/aars, puts their classes on the class path,
# links their res/ with the app's own through Debian's aapt (with the fixes aapt1 needs),
# writes R for every package and hands the linked package to Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APK=$T/resources.ap_
FW=/usr/share/android-framework-res/framework-res.apk
if [ -f "$APK" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets $T/aars -newer "$APK" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf $T/aar $T/generated-sources/r $T/test-libs
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-libs $T/test-classes/com/android/tools
RES=() PKGS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  case $name in
    monitor-*|espresso-*) dest=$T/test-libs ;;   # Robolectric's own AARs: test class path only
    *) dest=$T/classes ;;
  esac
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  [ "$dest" = $T/classes ] || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] || continue
  # aapt1 knows no API 30+ resources, macros, top-level <id>, fractions in <dimen>, android:lStar
  find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  perl -0pi -e '
    BEGIN { for my $f (@ARGV) { open my $h, "<", $f; local $/; my $t = <$h>;
            $m{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
    s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
    s/\@macro\/([\w.]+)/$m{$1}/g;
    s/<id name="([^"]+)"\s*(\/>|><\/id>)/<item type="id" name="$1"\/>/g;
    s/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    s/<attr name="android:lStar"\s*\/>/<attr name="lStarUnset" format="float"\/>/g;
    s/(<attr[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
    s/(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
  ' $(find "$dir/res" -name '*.xml')
  layouts=$(find "$dir/res" -path '*/layout*' -name '*.xml')
  [ -z "$layouts" ] || perl -pi -e 's/"\@id\//"\@+id\//g' $layouts
  RES+=(-S "$dir/res")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep -vx 'com.draronia.shortsmaker' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I "$FW" --extra-packages "$EXTRA" -F "$APK"
# comments are most of each R.java; lStarUnset stands in for the API 31 android:lStar
find $T/generated-sources/r -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s/ColorStateListItem_lStarUnset\b/ColorStateListItem_android_lStar/g'
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$APK
android_custom_package=com.draronia.shortsmaker
PROPS
