#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml):  build.sh BUILD_DIR FRAMEWORK_APK EXTRA_PACKAGES
# 1. gathers the sources to compile, src/main/java and the stand-ins in stubs/, into
#    BUILD_DIR/generated-sources/app
# 2. unpacks every AAR of target/aars.txt, puts its classes into BUILD_DIR/classes (test-only AARs
#    into BUILD_DIR/test-classes) and rewrites the few aapt2-only constructs in its res/
# 3. runs Debian's aapt once over src/main/res and the AARs' res: R.java for the app, each library
#    with resources and EXTRA_PACKAGES, and the resource apk that Robolectric loads
set -euo pipefail
BUILD=$1 FRAMEWORK=$2 EXTRA=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
MAIN=$BASE/src/main

SRC=$BUILD/generated-sources/app
rm -rf "$SRC" && mkdir -p "$SRC"
for dir in "$MAIN/java" "$BASE"/stubs/{places,kprogresshud,d3s,snappydb}; do
  [ -d "$dir" ] && cp -r "$dir"/. "$SRC"/
done

command -v aapt >/dev/null || { echo "build.sh: aapt missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
GEN=$BUILD/generated-sources/aapt OUT=$BUILD/aapt AARS=$BUILD/aars
APK=$OUT/resources.ap_ STAMP=$BUILD/classes/.aar-classes
if [ -f "$APK" ] && [ -f "$STAMP" ] && [ -z "$(find "$BUILD/aars.txt" "$MAIN/AndroidManifest.xml" "$MAIN/res" "$0" -newer "$APK" -print -quit)" ]; then
  echo "build.sh: resources up to date"; exit 0
fi
rm -rf "$GEN" "$OUT" "$AARS"
mkdir -p "$GEN" "$OUT" "$AARS" "$BUILD/classes" "$BUILD/test-classes"

unzip_classes() { # AAR_DIR DEST
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA "$2/module-info.class"
}

RES=(-S "$MAIN/res") PACKAGES=()
mapfile -t AAR_FILES < <(tr ':' '\n' < "$BUILD/aars.txt" | grep '\.aar$')
mapfile -t TEST_AARS < <(tr ':' '\n' < "$BUILD/aars-test.txt" | grep '\.aar$')
for aar in "${TEST_AARS[@]}"; do
  case ":$(cat "$BUILD/aars.txt"):" in *":$aar:"*) continue ;; esac
  dir=$AARS/test/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qq -o "$aar" -d "$dir"
  unzip_classes "$dir" "$BUILD/test-classes"
done
for aar in "${AAR_FILES[@]}"; do
  dir=$AARS/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qq -o "$aar" -d "$dir"
  unzip_classes "$dir" "$BUILD/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt2-only syntax that aapt (API 29) rejects
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
      s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
      s#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;
      s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g;'
    find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
    RES+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay -M "$MAIN/AndroidManifest.xml" "${RES[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$(IFS=':'; echo "${PACKAGES[*]}"):$EXTRA" -F "$APK"
touch "$STAMP"
echo "build.sh: ${#PACKAGES[@]} library packages, $(find "$GEN" -name R.java | wc -l) R.java"
