#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Needs: aapt, unzip, the framework-res.apk
#   (Debian: apt-get install aapt android-framework-res unzip).
# Inputs written by maven-dependency-plugin:build-classpath:
#   target/aapt/aars-main.txt  AARs of scope compile/runtime, in Maven's resolution order
#   target/aapt/aars-test.txt  all AARs incl. test scope (e.g. androidx.test:monitor)
# Outputs:
#   target/aars/<name>/                unpacked AARs
#   target/classes/                    classes.jar (+ libs/*.jar) of every main AAR
#   target/test-classes/               classes.jar of test-only AARs
#   target/resources.ap_               compiled resources + binary manifest + assets (for Robolectric)
#   target/generated-sources/aapt/     R.java of every library package (same ids); app's R removed
#   target/aapt/app-R.java             aapt's R for the app package, checked against the hand-written R
set -euo pipefail

base=$1
out=$2
aapt=${AAPT:-aapt}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
app_res=$base/src/main/res
assets=$base/src/main/assets
hand_r=$base/src/main/java/ru/cyravik/app/R.java

command -v "$aapt" >/dev/null || { echo "aapt.sh: '$aapt' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "aapt.sh: framework $fw not found (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "aapt.sh: unzip not found (apt-get install unzip)" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/aapt"
gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"

fix_values() { # aapt2-isms in AAR values that aapt v1 rejects
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  # aapt2 accepts @id/x before the @+id/x that declares it; aapt v1 does not
  find "$1/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -E -e 's#"@id/#"@+id/#g'
}
unpack() { # aar -> dir (once per file version)
  local aar=$1 d=$out/aars/$(basename "$1" .aar)
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    fix_values "$d"
    touch "$d/.done"
  fi
  echo "$d"
}
classes_into() { # dir dest
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
}

res_args=(-S "$app_res")
pkgs=()
declare -A main_seen=()
IFS=: read -r -a main_aars < "$out/aapt/aars-main.txt" || true
for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] || continue
  main_seen[$aar]=1
  d=$(unpack "$aar")
  classes_into "$d" "$out/classes"
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
done
IFS=: read -r -a test_aars < "$out/aapt/aars-test.txt" || true
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] && [ -z "${main_seen[$aar]:-}" ] || continue
  d=$(unpack "$aar")
  classes_into "$d" "$out/test-classes"
done

# R.java only for the library packages whose R is used (by AAR bytecode or by our sources):
# javac on ~36 full R.java files costs ~20 s, on the ~15 used ones ~8 s.
used=$( { for a in "${main_aars[@]}"; do d=$out/aars/$(basename "$a" .aar)
            [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" '*.class'; done
        } | grep -a -oE '[a-z][a-z0-9_]*(/[a-z0-9_]+)+/R\$[a-z]+' | sed -E 's#/R\$[a-z]+$##; s#/#.#g'
        # our sources: com.google.android.material.R.attr.x, import androidx.appcompat.R (as ...)
        grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z0-9_]+)+\.R\b' "$base/src" 2>/dev/null | sed 's#\.R$##' || true )
used=$(sort -u <<< "$used")
all_pkgs=("${pkgs[@]}"); pkgs=()
for p in "${all_pkgs[@]}"; do grep -qxF "$p" <<< "$used" && pkgs+=("$p"); done
extra=$(IFS=:; echo "${pkgs[*]}")
asset_args=(); [ -d "$assets" ] && asset_args=(-A "$assets")
cmd=("$aapt" package -f -m --auto-add-overlay
     -M "$manifest" -I "$fw" "${res_args[@]}" "${asset_args[@]}"
     -F "$out/resources.ap_" -J "$gen" --extra-packages "$extra")
printf '%q ' "${cmd[@]}" > "$out/aapt/command.txt"; echo >> "$out/aapt/command.txt"
"${cmd[@]}"

# The app's R must be the committed one: keep aapt's only to check it.
app_r=$gen/${app_pkg//.//}/R.java
mv "$app_r" "$out/aapt/app-R.java"
# every resource that both define must have the id that R.java gives it
ids() { # file -> "type/name=0x..." lines
  awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); t = substr($0, RSTART+6, RLENGTH-6) }
       /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ { match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/);
         s = substr($0, RSTART+4, RLENGTH-4); gsub(/ /, "", s); split(s, kv, "=");
         print t "/" kv[1] "=" tolower(kv[2]) }' "$1" | LC_ALL=C sort -t= -k1,1
}
ids "$hand_r" > "$out/aapt/ids-hand.txt"
ids "$out/aapt/app-R.java" > "$out/aapt/ids-aapt.txt"
differ=$(LC_ALL=C join -t= "$out/aapt/ids-hand.txt" "$out/aapt/ids-aapt.txt" | awk -F= '$2 != $3')
if [ -n "$differ" ]; then
  echo "aapt.sh: these resources have another id than $hand_r gives them (name=R.java=aapt; see res/values/public.xml):" >&2
  echo "$differ" >&2
  exit 1
fi
echo "aapt.sh: $(LC_ALL=C join -t= "$out/aapt/ids-hand.txt" "$out/aapt/ids-aapt.txt" | wc -l) shipped resources match R.java; ${#pkgs[@]} of ${#all_pkgs[@]} library R packages; $(( ${#res_args[@]} / 2 )) res dirs"
