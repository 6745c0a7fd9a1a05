#!/usr/bin/env bash
# Puts the AAR and apklib dependencies (copied by maven-dependency-plugin into target/aar and
# target/aar-test) on the class path and compiles the Android resources with aapt into R classes
# and target/resources.ap_ (read by Robolectric). Run by Maven in generate-sources.
set -euo pipefail
framework_res=$1
target=target
packages=com.lornevik.streaming:com.lornevik.streamingapp
res_dirs=()

unpack() { # archive, class output folder
  local dir=${1%.*}
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -f "$dir/AndroidManifest.xml" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -d "$dir/src" ]; then # apklib sources
    mkdir -p "$target/apklib-src"; cp -r "$dir/src/." "$target/apklib-src/"
  fi
  return 0
}

mkdir -p "$target/classes" "$target/test-classes"
while IFS= read -r archive; do unpack "$archive" "$target/classes"; done \
  < <(find "$target/aar" -name '*.aar' -o -name '*.apklib' | sort)
if [ -d "$target/aar-test" ]; then
  while IFS= read -r archive; do unpack "$archive" "$target/test-classes"; done \
    < <(find "$target/aar-test" -name '*.aar' | sort)
fi

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages" \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}"
# aapt writes the manifest package's permission class, which src/main/java already holds.
find "$target/generated-sources/r" -name Manifest.java -delete
