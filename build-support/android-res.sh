#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path and makes R with Debian's aapt.
# Maven puts no AAR on a class path, so this resolves them from android-aars.txt
# in a nested run, unzips their classes into target/classes and feeds their res/ to aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T target/classes target/test-classes/com/android/tools
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi

if [ ! -f $T/resolved ]; then
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do
      [ -n "$g" ] && echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < build-support/android-aars.txt
    echo '</dependencies><build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>'
    echo '<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version></plugin></plugins></build></project>'
  } > $T/pom.xml
  rm -rf $T/aar $T/x
  mvn -q -B -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=aar
  for f in $T/aar/*.aar; do
    d=$T/x/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d target/classes
    done
    if [ -d "$d/res" ]; then
      # aapt v1 fixes: <id name=".."/> elements, API 31+ material3 colours, android:lStar
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
      case "$d" in *material3*) find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} + ;; esac
    fi
  done
  touch $T/resolved
fi

args=(-S src/main/res)
pkgs=()
for d in $T/x/*; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/gen && mkdir -p $T/gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FW \
  "${args[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/resources.apk
javac -nowarn -d target/classes $(find $T/gen -name R.java)

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=app.ralberel
PROPS
