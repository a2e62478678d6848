#!/usr/bin/env bash
# Unpacks the support library's AARs and compiles the app's resources with Debian's aapt.
# Called by Maven (antrun, generate-sources) with the build directory as its argument.
# - main AARs: classes.jar and libs/*.jar into target/classes, res/ compiled with the app's;
# - test AARs (androidx.test): classes into target/test-classes;
# - aapt writes R for the app and for each library package, and target/app.ap_ (resources,
#   manifest and assets) that Robolectric reads through test_config.properties.
set -euo pipefail
target="$1"
unpacked="$target/aars/unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unzip's exit code 11 means the jar held nothing but META-INF (an empty classes.jar).
unjar() {
    unzip -q -o "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
}

res_args=()
packages=()
while IFS= read -r aar; do
    dir="$unpacked/main/${aar#"$target/aars/main/"}"
    dir="${dir%.aar}"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$target/classes"; fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unjar "$jar" "$target/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done < <(find "$target/aars/main" -name '*.aar' | sort)

while IFS= read -r aar; do
    dir="$unpacked/test/$(basename "${aar%.aar}")"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unjar "$dir/classes.jar" "$target/test-classes"; fi
done < <(find "$target/aars/test" -name '*.aar' 2>/dev/null | sort)

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -A src/main/assets \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/app.ap_"
