#!/usr/bin/env bash
# Run by the pom (generate-sources): the Android part of the build that Maven can't do.
#  1. unpacks each AAR's classes onto the class path (test-only AARs onto the test class path);
#  2. links the resources with Debian's aapt into target/resources.ap_, and gives each AndroidX
#     package with resources its R class;
#  3. checks the ids of the two given R.java files against what aapt assigned;
#  4. writes the test_config.properties Robolectric reads when there is no Android Gradle plugin;
#  5. builds the native core `choppalite` (with the audio device stand-in) for this machine.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/native"

res=()
packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar/x/$name"
  unzip -qo "$aar" -d "$x"
  if [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ -f "$T/aar/main/$name.aar" ] || continue
  if [ -d "$x/res" ]; then
    # aapt v1 reads <item type="id"> but not <id>, and lacks API 31's android:lStar.
    for v in "$x"/res/values*/values*.xml; do
      [ -f "$v" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' "$v"
    done
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done

gen="$T/aar/gen"
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$gen" --custom-package androidx.core --output-text-symbols "$T"

# Debian's aapt writes one R.java: each AndroidX package with resources gets a copy.
for p in "${packages[@]}"; do
  d="$T/generated-sources/r/${p//.//}"
  mkdir -p "$d"
  sed "s/^package androidx\.core;/package $p;/" "$(find "$gen" -name R.java | head -n 1)" > "$d/R.java"
done

# The given R.java files keep their ids: public.xml pins them, and this checks that aapt agreed.
for r in src/main/java/app/norrevik/choppa/lite/R.java src/main/java/app/norrevik/kit/R.java; do
  awk '/class [a-z]+ \{/ { type = $5 } /public static int/ { gsub(/;/, ""); print type, $4, $6 }' "$r" |
  while read -r type name id; do
    grep -q "^int $type $name $id\$" "$T/R.txt" || { echo "android.sh: $type/$name is not $id in aapt's R.txt" >&2; exit 1; }
  done
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=app.norrevik.choppa.lite
PROPS

# The native core, with the audio device stand-in, for this machine.
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -std=c99 -D_POSIX_C_SOURCE=200809L -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -Isrc/main/cpp src/main/cpp/choppalite.c stubs/native/device_stub.c -o "$T/native/libchoppalite.so" -lpthread -lm
