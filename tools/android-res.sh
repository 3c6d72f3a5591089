#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/classes (Maven puts no AAR on a class path), their res/ to aapt. aapt then writes R for
# the app, for the packages the code imports R from and for each AAR, and target/resources.ap_
# for Robolectric. Also writes flipboard.build.BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
GEN=$T/generated-sources/r
rm -rf "$T/aar-x" "$GEN"
mkdir -p "$T/aar-x" "$T/classes" "$GEN"
packages=(flipboard.core flipboard.res flipboard.resources)
res_args=(-S src/main/res)
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"

mkdir -p "$GEN/flipboard/build"
cat > "$GEN/flipboard/build/BuildConfig.java" <<'JAVA'
package flipboard.build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  /** Stetho, the debug bridge, is left out of this build. */
  public static final boolean STETHO = false;
}
JAVA
