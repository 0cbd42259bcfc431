#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX/Firebase AARs onto the class path,
# makes R.java and target/resources.ap_ with Debian's aapt, and builds the native stand-in.
# Arguments: the folder for R.java, the JDK's home.
set -euo pipefail
gen=$1
jdk=$2
cd "$(dirname "$0")"
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" $t/classes $t/aar-x $t/native $t/lstar/res/values

res_args=()
pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && "$jdk/bin/jar" xf "$OLDPWD/$aar")
    [ -f "$dir/classes.jar" ] && (cd $t/classes && "$jdk/bin/jar" xf "$OLDPWD/$dir/classes.jar")
    # aapt v1 knows no <id> tag
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^/]*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $t/classes/META-INF

# android:lStar (API 31) is unknown to Debian's framework-res: a tiny include APK supplies it.
if [ ! -f $t/lstar/lstar.apk ]; then
  echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/values.xml
  aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar/lstar.apk
fi

extra=$(IFS=:; echo "${pkgs[*]}")
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I $framework -I $t/lstar/lstar.apk --extra-packages "$extra" \
    -J "$gen" -F $t/resources.ap_ > $t/aapt.log 2>&1; then
  cat $t/aapt.log
  exit 1
fi

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/sketch-library.c -o $t/native/libsketch-library.so
