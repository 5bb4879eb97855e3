set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3; AAPT=${AAPT:-aapt}
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$TARGET/generated-sources/r; STUB=$TARGET/fw-stub; SRC=$TARGET/app-src
rm -rf "$TARGET/aar" "$GEN" "$STUB" "$SRC"
mkdir -p "$TARGET/aar" "$GEN" "$STUB/res/values" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"
# the first commit's sources, less the files listed in build-excludes.txt (still out of the build)
cp -r "$BASE/src/main/java" "$SRC"
grep -v '^\s*\(#\|$\)' "${EXCLUDES:-$BASE/build-excludes.txt}" | while read -r f; do rm -f "$SRC/$f"; done
unpack() {  # $1 = .aar, $2 = dir to unpack to, $3 = class output dir
  unzip -qo "$1" -d "$2"
  for j in "$2"/classes.jar "$2"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi; done
  rm -f "$3/META-INF/MANIFEST.MF" "$3/module-info.class"
}
res=() pkgs=()
for a in "$TARGET"/aar-files/*.aar; do
  d=$TARGET/aar/$(basename "$a" .aar); unpack "$a" "$d" "$TARGET/classes"
  if [ -d "$d/res" ]; then perl "$BASE/tools/aar-res-fix.pl" "$d/res"; res+=(-S "$d/res"); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
for a in "$TARGET"/aar-test-files/*.aar; do
  if [ -f "$a" ]; then unpack "$a" "$TARGET/aar/test-$(basename "$a" .aar)" "$TARGET/test-classes"; fi
done
# stub 'android' package: android:lStar (API 31) is missing from the API 29 framework-res.apk
echo '<manifest package="android"/>' > "$STUB/AndroidManifest.xml"
echo '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$STUB/res/values/attrs.xml"
"$AAPT" package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"
assets=(); if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi
"$AAPT" package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" -I "$STUB/stub.apk" -S "$BASE/src/main/res" "${res[@]}" "${assets[@]}" \
  -J "$GEN" -F "$TARGET/resources.ap_" 2>&1 | { grep -v '^ResourceType W' || true; }
# one app R (javadoc dropped, nested classes non-final); per library package a stub R extending it
R=$GEN/${PKG//.//}/R.java
perl -0pi -e 's#[ \t]*/\*\*.*?\*/\n##gs' "$R"
types=$(sed -n 's/^    public static final class \([a-z_]*\) {$/\1/p' "$R")
sed -i 's/^    public static final class /    public static class /' "$R"
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do if [ "$p" != "$PKG" ]; then
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static final class $t extends $PKG.R.$t {}"; done; echo "}"; } > "$GEN/${p//.//}/R.java"
fi; done
printf '%s\n' "android_merged_manifest=$BASE/src/main/AndroidManifest.xml" \
  "android_resource_apk=$TARGET/resources.ap_" "android_custom_package=$PKG" \
  > "$TARGET/test-classes/com/android/tools/test_config.properties"
