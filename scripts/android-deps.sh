#!/usr/bin/env bash
# Unpacks the AndroidX libraries that pom.xml copies to target/deps, which Maven can't put on a
# class path itself: each AAR's classes (and each plain jar) go into target/classes ("main") or
# target/test-classes ("test"). For "main" it also packs the app's resources with the libraries'
# ones through Debian's aapt into target/resources.ap_ and compiles the libraries' R classes; for
# "test" it writes the config through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
kind=$1
target=$PWD/target
out=$target/classes; [ "$kind" = test ] && out=$target/test-classes
mkdir -p "$out" "$target/aars"
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(); packages=()
for lib in "$target/deps/$kind"/*; do
    name=$(basename "$lib"); name=${name%.*}
    case "$lib" in
        *.jar) unzip -qo "$lib" -d "$out" ;;
        *.aar)
            dir=$target/aars/$name
            rm -rf "$dir"; unzip -qo "$lib" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
            done
            if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                # aapt 10 reads neither the short <id name="x"/> form nor android:lStar.
                find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
                    -e '/android:lStar/d' {} +
                res_args+=(-S "$dir/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
            ;;
    esac
done

if [ "$kind" = main ]; then
    gen=$target/generated-r
    rm -rf "$gen"; mkdir -p "$gen"
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
        -S src/main/res "${res_args[@]}" -I "$framework" -J "$gen" --extra-packages "$extra" \
        -F "$target/resources.ap_"
    # The app's own R is src/main/java/com/alsavia/yappyjappy/R.java, with the same ids.
    rm "$gen/com/alsavia/yappyjappy/R.java"
    javac -nowarn -d "$out" $(find "$gen" -name 'R.java')
else
    mkdir -p "$out/com/android/tools"
    cat > "$out/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alsavia.yappyjappy
EOF
fi
