#!/usr/bin/env bash
# Runs inside `mvn` (generate-sources), after maven-dependency-plugin has copied
# the AARs to target/aars/{main,test}. Args: <basedir> <build dir> <java.home>
set -euo pipefail
BASE=$1 OUT=$2 JDK=$3
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in unzip aapt gcc; do
  command -v $tool >/dev/null || { echo "android-prep: $tool missing (apt-get install -y unzip aapt android-framework-res gcc)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# 1. Explode each AAR; put its classes.jar (and libs/*.jar) into
#    target/classes (main AARs) or target/test-classes (test-only AARs).
#    Glob order unzips androidx.* before com.android.support.*, so where androidx.core
#    1.0.0 and support-compat 28.0.0 (or the two versionedparcelable AARs) carry the
#    same class name (28 names), support's copy is the one left. All 28 are the same
#    code except androidx.core.graphics.drawable.IconCompatParcelizer, which is wired
#    to support's IconCompat: VersionedParcel-ling an androidx IconCompat then fails
#    Nothing among the added libraries does that.
for scope in main test; do
  classes=$OUT/classes; [ $scope = test ] && classes=$OUT/test-classes
  mkdir -p "$classes"
  for aar in "$OUT/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$OUT/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  done
done

# 2. aapt: app res first (highest priority), then every main AAR's res;
#    R.java for the app and for every library that has resources (R.txt).
#    An AAR whose res/ is byte-identical to one already listed (androidx.core
#    1.0.0 = support-compat 28.0.0, androidx.coordinatorlayout 1.0.0 =
#    coordinatorlayout 28.0.0) is linked once: aapt rejects an enum/flag <attr>
#    declared twice ("already defined with incompatible format") even when
#    both declarations are identical. Its package still gets an R class below.
res_args=() pkgs=()
declare -A res_seen=()
for dir in "$OUT"/aar/main/*; do
  if [ -n "$(find "$dir/res" -type f -print -quit 2>/dev/null)" ]; then
    sum=$(cd "$dir/res" && find . -type f -print0 | sort -z | xargs -0r sha256sum | sha256sum | cut -c1-64)
    if [ -n "${res_seen[$sum]:-}" ]; then
      echo "android-prep: $(basename "$dir")/res = ${res_seen[$sum]}/res, linked once" >&2
    else
      res_seen[$sum]=$(basename "$dir")
      res_args+=(-S "$dir/res")
    fi
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$OUT/generated-sources/r"; mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/app.ap_"

# 3. The native library stand-in (stubs/ijnvcorelib)
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -Wall -Werror \
  -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$OUT/native/libijnvcorelib.so" "$BASE/stubs/ijnvcorelib/ijnvcorelib.c" -lpthread
