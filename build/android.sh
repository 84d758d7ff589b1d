#!/usr/bin/env bash
# Android step of the Maven build (run by maven-antrun-plugin in generate-sources, after
# maven-dependency-plugin copied the main AARs to target/aars and the test AARs to target/test-aars):
#  1. class path: unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test AARs);
#  2. resources: compiles the app's and all AARs' res/ with aapt v1 against API 29's framework-res.apk
#     into target/android/resources.ap_, and writes the AARs' R classes to target/generated-sources/aapt;
#  3. writes com/android/tools/test_config.properties, which Robolectric reads, into target/test-classes.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
APP_ID=app.mess          # applicationId: the package name at run time
NAMESPACE=mess.android   # package of R and BuildConfig; the manifest's ".Foo" class names are relative to it
MIN_SDK=26 TARGET_SDK=34
FW=/usr/share/android-framework-res/framework-res.apk
for c in aapt unzip; do command -v $c >/dev/null || { echo "missing $c: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "missing $FW: apt-get install android-framework-res" >&2; exit 1; }

out="$T/android"; gen="$T/generated-sources/aapt"
rm -rf "$out" "$gen"; mkdir -p "$out/aar" "$out/assets" "$gen" "$T/classes" "$T/test-classes"
cp -r "$B/src/main/res" "$out/res"          # a copy: it may be patched below
assets="$B/src/main/assets"; [ -d "$assets" ] || assets="$out/assets"

res=(-S "$out/res"); pkgs=()
unpack() {   # $1 = folder of .aar files, $2 = where their classes go
  local f d p j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$out/aar/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]  # 11: some names absent
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi      # the library uses an R class: generate it
    if [ -d "$d/res" ]; then
      # aapt v1 knows no <id name="x"/> (an aapt2 shorthand) and no android:lStar (API 31, in
      # androidx.core's ColorStateListItem styleable): rewrite the one, drop the other (its R field is aliased below)
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$d/res")
    fi
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

# AGP-style manifest (no package attribute, ${applicationId} placeholders) -> what aapt v1 wants
sed -e "s/\${applicationId}/$APP_ID/g" -e "0,/<manifest /s//<manifest package=\"$NAMESPACE\" /" \
  "$B/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

# The app's R.java is hand-written with fixed ids: pin them with a public.xml so that the resource
# table agrees with it. (With no hand-written R.java, aapt's generated one is used instead.)
appR="$B/src/main/java/${NAMESPACE//.//}/R.java"
if [ -f "$appR" ]; then
  mkdir -p "$out/public/values"
  tr '{};' '\n\n\n' < "$appR" | sed -n -E 's/.*static( final)? class ([a-z]+) *$/T \2/p; s/.*int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+).*/F \1 \2/p' > "$out/appR.txt"
  { echo '<resources>'
    while read -r k a b; do
      if [ "$k" = T ]; then type=$a; else n=$a; if [ "$type" = style ]; then n=${n//_/.}; fi
        echo "  <public type=\"$type\" name=\"$n\" id=\"$b\"/>"; fi
    done < "$out/appR.txt"
    echo '</resources>'; } > "$out/public/values/public.xml"
  res=(-S "$out/public" "${res[@]}")
fi

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
for try in 1 2 3 4 5 6 7 8; do
  if aapt package -f -m --auto-add-overlay -M "$out/AndroidManifest.xml" "${res[@]}" -A "$assets" -I "$FW" \
      --rename-manifest-package "$APP_ID" --min-sdk-version $MIN_SDK --target-sdk-version $TARGET_SDK \
      --extra-packages "$extra" -J "$gen" -F "$out/resources.ap_" 2> "$out/aapt.err"; then break; fi
  # aapt v1 knows only API 29's attributes: drop newer ones (android:dataExtractionRules,
  # android:windowOptOutEdgeToEdgeEnforcement, ...) from the file that uses them, and try again
  fixed=
  while IFS='|' read -r file attr; do
    echo "aapt: dropping android:$attr (newer than API 29) from $file"
    sed -i -E -e "s/android:$attr=\"[^\"]*\"//g" -e "/<item name=\"android:$attr\"/d" "$file"; fixed=1
  done < <(sed -n -E "s/^([^:]+):[0-9]+: error: (No resource identifier found for attribute '|Error: No resource found that matches the given name: attr 'android:)([A-Za-z]+)'.*/\1|\3/p" "$out/aapt.err" | sort -u)
  if [ -z "$fixed" ] || [ $try = 8 ]; then cat "$out/aapt.err" >&2; exit 1; fi
done
find "$gen" -name R.java -exec sed -i -E \
  's/(public static final int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +

if [ -f "$appR" ]; then   # check the pinning, then drop aapt's copy of the app's R
  while read -r k a b; do
    if [ "$k" = F ] && ! grep -q "int $a=${b,,};" "$gen/${NAMESPACE//.//}/R.java"; then echo "aapt did not keep $a=$b" >&2; exit 1; fi
  done < "$out/appR.txt"
  rm "$gen/${NAMESPACE//.//}/R.java"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$out/resources.ap_
android_custom_package=$NAMESPACE
PROPS
