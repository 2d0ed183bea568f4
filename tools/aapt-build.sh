#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# every resolved AAR to $TARGET/aar-files/<artifactId>-<version>[-classifier].aar.
#  (EXTRA_RES: extra res dirs, e.g. of npm native modules, merged after src/main/res)
#  0. unzips each AAR to $TARGET/aars/<artifactId>-<version>[-classifier]/ (no jni/, prefab/)
#  1. puts each AAR's classes.jar (+ libs/*.jar) onto the class path by unzipping into target/classes
#  2. runs Debian's aapt (AAPT1) over src/main/res + every AAR's res/ -> binary resources.ap_, full R.java
#     for the manifest package and $EXTRA_PACKAGES, and an R.java per AAR package built from the AAR's R.txt
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode
set -euo pipefail
: "${BASEDIR:?}" "${TARGET:?}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
EXTRA_PACKAGES="${EXTRA_PACKAGES:-}"
EXTRA_RES="${EXTRA_RES:-}"   # ":"-separated res dirs of npm native modules (after src/main/res, before AARs)
AARS="$TARGET/aars"
GEN="$TARGET/generated-sources/aapt"
OUT="$TARGET/aapt"
CLASSES="$TARGET/classes"
TESTCFG="$TARGET/generated-test-resources/aapt/com/android/tools"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
ASSETS="$BASEDIR/src/main/assets"

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip -qo that keeps unzip's exit status but drops its "excluded filename not matched" cautions
uz() { local out rc=0; out="$(unzip -qo "$@" 2>&1)" || rc=$?; printf '%s\n' "$out" | grep -v -e 'excluded filename not matched' -e '^$' >&2 || true; return $rc; }

manifest_package() { tr '\n\r\t' '   ' < "$1" | grep -o '[[:space:]]package="[^"]*"' | head -1 | sed 's/.*package="\([^"]*\)"/\1/'; }

rm -rf "$GEN" "$OUT" "$TESTCFG" "$AARS"
mkdir -p "$GEN" "$OUT" "$CLASSES" "$TESTCFG" "$AARS"

command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
for f in "$TARGET"/aar-files/*.aar; do
  [ -f "$f" ] || continue
  uz "$f" -d "$AARS/$(basename "$f" .aar)" -x 'jni/*' 'prefab/*'
done
# Lossless rewrites of AAPT2-only syntax in the unpacked copies (never in src/):
#  - <id name="x"/>                      -> <item type="id" name="x"/>   (lifecycle 2.3, savedstate 1.1)
#  - <attr format="f" name="android:x"/> -> <attr name="android:x"/>     (constraintlayout 2.x; aapt1 reads it as a redefinition)
find "$AARS" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
#  - "@id/x" -> "@+id/x" in layouts etc.: AAPT2 allows forward id references, aapt1 does not (material 1.4 layouts)
find "$AARS" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

# AAR classes go into target/classes (the only class path entry kotlinc, javac and surefire all share);
# remove the ones unzipped by the previous run first, so a version change leaves no stale classes behind
AAR_CLASSES_LIST="$TARGET/aar-classes.list"
if [ -f "$AAR_CLASSES_LIST" ]; then (cd "$CLASSES" && tr '\n' '\0' < "$AAR_CLASSES_LIST" | xargs -0 -r rm -f); fi
: > "$AAR_CLASSES_LIST"

app_pkg="$(manifest_package "$MANIFEST")"
res_args=(-S "$BASEDIR/src/main/res")
if [ -n "$EXTRA_RES" ]; then
  # copied to target/extra-res/N/, minus self-referencing placeholders such as react-native-splash-screen's
  # values/refs.xml <item type="layout" name="launch_screen">@layout/launch_screen</item>: AAPT2/AGP let the
  # app's res/layout/launch_screen.xml replace it, aapt1 keeps the alias (a reference to itself) -> NotFoundException
  IFS=':' read -r -a xres <<< "$EXTRA_RES"
  rm -rf "$TARGET/extra-res"; i=0
  for r in "${xres[@]}"; do
    [ -d "$r" ] || { echo "EXTRA_RES: no such dir $r (run npm install)" >&2; exit 1; }
    i=$((i+1)); mkdir -p "$TARGET/extra-res/$i"; cp -r "$r/." "$TARGET/extra-res/$i/"
    find "$TARGET/extra-res/$i" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e 's#<item\s+type="(\w+)"\s+name="([^"]+)"\s*>\s*@\1/\2\s*</item>##g'
    res_args+=(-S "$TARGET/extra-res/$i")
  done
fi
pkgs=()
[ -n "$EXTRA_PACKAGES" ] && IFS=':,' read -r -a pkgs <<< "$EXTRA_PACKAGES"
naar=0
if [ -d "$AARS" ]; then
  for d in $(ls -d "$AARS"/*/ | sort); do
    d="${d%/}"; naar=$((naar+1))
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    if [ -f "$d/AndroidManifest.xml" ]; then
      p="$(manifest_package "$d/AndroidManifest.xml")"
      if [ -n "$p" ] && [ -f "$d/R.txt" ]; then
        [ -s "$d/R.txt" ] && echo "$p $d/R.txt" >> "$OUT/lib-rtxt.list"   # R from the AAR's own R.txt (below)
      elif [ -n "$p" ] && [ -d "$d/res" ]; then
        pkgs+=("$p")                                                        # no R.txt: full R via --extra-packages
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      { unzip -Z1 "$j" | grep -v '/$' || true; } >> "$AAR_CLASSES_LIST"
      uz "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*/module-info.class'
    done
  done
fi
extra="$(printf '%s\n' "${pkgs[@]}" | grep -v -x -F "$app_pkg" | sort -u | paste -sd: -)"

asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT" \
  ${extra:+--extra-packages "$extra"}
{ set +x; } 2>/dev/null

# Library R classes, as AGP did in the aapt1 days: for each AAR package, only the symbols listed in the
# AAR's R.txt, with the final ids from the app's R.txt. (Full R per package via --extra-packages works
# too, but is ~2 MB of source per package: 90+ MB and ~40 s of javac/kotlinc for this dependency set.)
nlib=0
if [ -f "$OUT/lib-rtxt.list" ]; then
  for p in $(cut -d' ' -f1 "$OUT/lib-rtxt.list" | sort -u | grep -v -x -F "$app_pkg"); do
    dir="$GEN/$(echo "$p" | tr . /)"; mkdir -p "$dir"
    awk -v p="$p" '$1==p {print $2}' "$OUT/lib-rtxt.list" | xargs cat | sort -u -k2,2 -k3,3 |
    awk -v pkg="$p" '
      NR==FNR { k=$2" "$3; v=$0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k]=v; jt[k]=$1; next }
      FNR==1 { printf "/* generated by aapt-build.sh from R.txt */\npackage %s;\n\npublic final class R {\n", pkg }
      {
        k=$2" "$3
        if (!(k in val)) { miss++; next }   # symbol of an older transitive dep version (e.g. appcompat 1.1 drawables)
        if ($2 != cur) { if (cur != "") print "  }"; cur=$2; printf "  public static final class %s {\n", cur }
        printf "    public static final %s %s = %s;\n", jt[k], $3, val[k]
      }
      END { if (cur != "") print "  }"; print "}"
            if (miss) printf "aapt-build.sh: %s: %d R.txt symbols not in the merged resources, left out\n", pkg, miss > "/dev/stderr" }' "$OUT/R.txt" - > "$dir/R.java"
    nlib=$((nlib+1))
  done
fi

# Robolectric 4.18.1 (org.robolectric.internal.DefaultManifestFactory) reads exactly these three keys;
# android_merged_assets / android_merged_resources are not read (assets come from the resource apk).
cat > "$TESTCFG/test_config.properties" <<CFG
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
CFG
echo "aapt: $naar AARs, $(( ${#res_args[@]} / 2 )) res dirs; R for $app_pkg, --extra-packages [$extra], $nlib library R classes from R.txt"
