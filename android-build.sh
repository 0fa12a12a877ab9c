#!/usr/bin/env bash
# Android build step for Maven (exec-maven-plugin, generate-sources): aidl, AAR unpacking, aapt.
#   usage: android-build.sh <project basedir> <project build dir>
# Needs Debian packages: aapt aidl android-framework-res unzip
set -euo pipefail
shopt -s nullglob

BASE=$1
OUT=$2
SRC=$BASE/src/main
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/android
AARS=$OUT/aar

for tool in aapt aidl unzip; do
  command -v "$tool" >/dev/null || { echo "android-build.sh: '$tool' not found (apt-get install aapt aidl android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-build.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$GEN" "$AARS"
mkdir -p "$GEN" "$AARS" "$OUT/classes" "$OUT/test-classes/com/android/tools"

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# --- 1. AIDL -> Java -------------------------------------------------------
if [ -d "$SRC/aidl" ]; then
  mapfile -t aidl_files < <(find "$SRC/aidl" -name '*.aidl' | sort)
  if [ ${#aidl_files[@]} -gt 0 ]; then
    aidl --lang=java -I"$SRC/aidl" -o"$GEN" "${aidl_files[@]}"
  fi
fi

# --- 2. Unpack AARs (lists written by maven-dependency-plugin, in Maven resolution order) ---
IFS=: read -r -a main_aars < <(cat "$OUT/aars-main.txt"; echo)
IFS=: read -r -a all_aars < <(cat "$OUT/aars-all.txt"; echo)

res_args=()
asset_args=()
extra_pkgs=()
n=0
unpack_aar() { # $1 = aar file, $2 = where its classes go; sets $dir
  n=$((n + 1))
  dir=$AARS/$(printf '%03d' "$n")-$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] || continue
  unpack_aar "$aar" "$OUT/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
  # every library that has resources gets its own R class (its classes.jar references it)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(manifest_package "$dir/AndroidManifest.xml")
    case " ${extra_pkgs[*]-} " in *" $pkg "*) ;; *) extra_pkgs+=("$pkg") ;; esac
  fi
done

# test-only AARs (e.g. androidx.test:monitor pulled in by Robolectric): classes only
for aar in "${all_aars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$OUT/aars-main.txt"):" in *":$aar:"*) continue ;; esac
  unpack_aar "$aar" "$OUT/test-classes"
done

# --- 3. aapt: R.java for app + libraries, and the binary resources apk ----------
app_pkg=$(manifest_package "$SRC/AndroidManifest.xml")
[ -d "$SRC/assets" ] && asset_args=(-A "$SRC/assets" "${asset_args[@]}")
extra=$(IFS=:; echo "${extra_pkgs[*]}")

aapt package -f -m \
  --auto-add-overlay \
  -M "$SRC/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -S "$SRC/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# --- 4. Tell Robolectric where the binary resources are ------------------------
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
PROPS
