#!/usr/bin/env bash
# Build step run by the pom (antrun, generate-sources): unzips the AARs that Maven copied, runs Debian's
# aapt over the app's and the libraries' resources (resource apk + the libraries' R classes), and writes
# the class paths of the AARs' jars for kotlinc and surefire.
set -euo pipefail
t=$1
root=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/aar-res" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/aar-res" "$t/generated-sources/aapt"
res=() pkgs=() main=() all=()
for a in "$t"/aars/all/*.aar; do
  n=$(basename "$a" .aar)
  d="$t/aar/$n"
  unzip -qo "$a" -d "$d"
  jars=()
  [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
  all+=("${jars[@]}")
  [ -f "$t/aars/main/$n.aar" ] && main+=("${jars[@]}")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$t/aar-res/$n"
    # aapt v1 knows neither the <id name=.../> shorthand nor android:lStar (API 31).
    find "$t/aar-res/$n" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$t/aar-res/$n")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.prinoza.nativeapp | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -J "$t/generated-sources/aapt" \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -I "$fw" \
  -A "$root/src/main/assets" --extra-packages "$extra" -F "$t/resources.ap_"
# The app's own R.java is the committed one.
rm -f "$t/generated-sources/aapt/com/prinoza/nativeapp/R.java"
(IFS=:; echo -n "${main[*]}") > "$t/aar-main.path"
(IFS=:; echo -n "${all[*]}") > "$t/aar-test.path"
(IFS=,; echo -n "${all[*]}") > "$t/aar-test.commas"
