#!/bin/bash
# Called by exec-maven-plugin in generate-sources; $1 = ${project.build.directory}.
# 1. unpacks every AAR listed by dependency:build-classpath (target/aars-*.txt) into target/aars/<name>/
#    and extracts its classes.jar into target/classes (test-scope AARs: target/test-classes)
# 2. compiles app + AAR res/ and the assets (the app's, and the fonts copied below) with Debian's aapt v1 against the API-29 framework-res.apk
#    into target/generated-sources/r/**/R.java and target/resources.ap_ (read by Robolectric)
set -euo pipefail
T=$(cd "$1" && pwd); P=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
RES=(-S "$P/src/main/res"); PKGS=()
unpack() { # $1 = list file written by dependency:build-classpath, $2 = class dir
  mkdir -p "$2"; local IFS=:
  for aar in $(cat "$1"); do
    d="$T/aars/$(basename "$aar" .aar)"; rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    (cd "$2" && for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; rm -f META-INF/MANIFEST.MF)
    if [ "$2" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-era AARs write <id name="x"/>; aapt v1 only knows <item type="id" name="x"/>
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml
      # core >= 1.7 declares android:lStar (API 31), unknown to the API-29 framework-res.apk (no-op for core 1.6.0)
      sed -i '/<attr name="android:lStar"\/>/d' "$d"/res/values*/*.xml
      RES+=(-S "$d/res")
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$T/aars-main.txt" "$T/classes"
unpack "$T/aars-test.txt" "$T/test-classes"
mkdir -p "$T/generated-sources/r"
# assets: the app's own, plus each font file the code opens with createFromAsset, a copy of
# DejaVu Sans (Debian's fonts-dejavu-core) under the name the code gives
rm -rf "$T/assets"; cp -r "$P/src/main/assets" "$T/assets"; mkdir -p "$T/assets/fonts"
for f in $(grep -rhoE '"fonts/[a-z0-9]+\.(ttf|otf)"' "$P/src/main/java" | tr -d '"' | sort -u); do
  cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$T/assets/$f"
done
set -x
aapt package -f -m --auto-add-overlay \
  -M "$P/src/main/AndroidManifest.xml" "${RES[@]}" -I "$FW" -A "$T/assets" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
set +x
# ...and core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: alias it to app:lStar (no-op for core 1.6.0)
find "$T/generated-sources/r" -name R.java -exec sed -i 's#^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
