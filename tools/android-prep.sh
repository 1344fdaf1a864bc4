#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to BUILD/aar/main and BUILD/aar/test. (1) Unzips each AAR to BUILD/aar/x/ and its classes.jar
# (+ libs/*.jar) into a class folder Maven already uses: main -> target/classes, test ->
# target/test-classes. (2) Runs aapt v1 once: R.java for the app and for every AAR package with a
# non-empty R.txt, and the resources .ap_ (+ assets) that Robolectric loads in binary mode.
# Usage: android-prep.sh BUILD_DIR MANIFEST APP_RES_DIR FRAMEWORK_RES_APK [ASSETS_DIR]
set -euo pipefail
build=$1 manifest=$2 appres=$3 framework=$4 assets=${5:-}
x=$build/aar/x gen=$build/generated-sources/r
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-prep: no $tool (apt-get install aapt unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-prep: no $framework (apt-get install android-framework-res)" >&2; exit 1; }

unpack() { # SCOPE CLASS_DIR
  [ -d "$build/aar/$1" ] || return 0
  mkdir -p "$2"
  for aar in "$build/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -e "$build/aar/main/$(basename "$aar")" ] && continue  # already in main
    d=$x/$1/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qq "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      if grep -q '^META-INF/' <<<"$(unzip -Z1 "$jar")"; then
        unzip -qqo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]  # 11: only META-INF (support-v4)
      else
        unzip -qqo "$jar" -d "$2"
      fi
    done
  done
}
unpack main "$build/classes"
unpack test "$build/test-classes"

args=(-S "$appres")   # app first: with aapt v1 the leftmost -S wins
pkgs=()
for d in "$x"/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
if [ -n "$assets" ] && [ -d "$assets" ]; then args+=(-A "$assets"); fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd: -)

rm -rf "$gen" && mkdir -p "$gen" "$build/tmp"   # target/tmp: the tests' java.io.tmpdir (pom)
aapt package -f -m --auto-add-overlay -M "$manifest" "${args[@]}" -I "$framework" \
  -J "$gen" ${extra:+--extra-packages "$extra"} -F "$build/resources.ap_"
