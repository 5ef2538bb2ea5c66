#!/bin/bash
# Usage: aapt.sh <framework-res.apk> <target dir>
# Reads the AAR list that maven-dependency-plugin wrote to <target>/aars.txt, unpacks each AAR to
# <target>/aar/, puts its classes into <target>/classes, compiles app + library resources with
# aapt (v1) into <target>/resources.ap_ for Robolectric, and generates R.java for the app package
# and for every library package that has a non-empty R.txt.
set -euo pipefail
FRAMEWORK=$1; TARGET=$2
cd "$(dirname "$0")"
rm -rf "$TARGET/aar" "$TARGET/res"
mkdir -p "$TARGET/aar" "$TARGET/generated-sources/r" "$TARGET/classes"

# Rewrite aapt2-only syntax that aapt v1 rejects: the <id name=".."/> shorthand, a format on an
# android: attr inside <declare-styleable>, and "@id/x" used before "@+id/x" declares it.
fix_res() {
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

# App resources, staged: aapt v1 has no "navigation" type, so res/navigation* becomes res/xml*
cp -r src/main/res "$TARGET/res"
for d in "$TARGET"/res/navigation*; do
  [ -d "$d" ] || continue
  x="$TARGET/res/xml${d##*/navigation}"; mkdir -p "$x"; mv "$d"/* "$x"/; rmdir "$d"
done
{ grep -rl '@navigation/' "$TARGET/res" || true; } | xargs -r sed -i 's#@navigation/#@xml/#g'
fix_res "$TARGET/res"
res_args=(-S "$TARGET/res")   # first -S wins when a resource is defined twice

packages=()
for aar in $(tr ':' ' ' < "$TARGET/aars.txt"); do
  dir="$TARGET/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$TARGET/classes"; fi
  done
  if [ -d "$dir/res" ]; then fix_res "$dir/res"; res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res_args[@]}" \
  -J "$TARGET/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$TARGET/resources.ap_"

# Keep R.navigation.<graph> usable from Java: an alias of the R.xml id
app_r="$TARGET/generated-sources/r/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1 | tr . /)/R.java"
graphs=$(find src/main/res -path '*/navigation*/*.xml' -printf '%f\n' | sed 's/\.xml$//' | sort -u)
if [ -n "$graphs" ]; then
  sed -i '$ d' "$app_r"
  { echo "    public static final class navigation {"
    for g in $graphs; do echo "        public static final int $g = xml.$g;"; done
    echo "    }"; echo "}"; } >> "$app_r"
fi
