#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:copy-dependencies
# has copied every AAR dependency (transitive, all scopes) to target/aars/*.aar.
#  1. unzip each AAR's classes.jar (+ libs/*.jar) into target/classes, so they are on the
#     compile and test class paths (maven-jar-plugin excludes them from the jar again);
#  2. aapt: R.java for the app package and for every AAR package that has resources,
#     plus the binary resource apk Robolectric loads;
#  3. write com/android/tools/test_config.properties for Robolectric onto the test class path.
# stubs/res holds the resources of the stand-ins in stubs/java.
set -euo pipefail
pkg="$1"
base="$(cd "$(dirname "$0")" && pwd)"
t="$base/target"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=(-S "$base/src/main/res" -S "$base/stubs/res")
extra=()
for f in "$t"/aars/*.aar; do
  aar="${f%.aar}/"
  rm -rf "$aar" && unzip -qo "$f" -d "$aar"
  for j in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res_args+=(-S "${aar}res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done

rm -rf "$t/classes/META-INF"   # the libraries' manifests etc.; our own resources are copied later

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package "$pkg" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
