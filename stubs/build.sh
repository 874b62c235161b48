#!/usr/bin/env bash
# Builds the stand-ins of the native bridge and of the .NET engine (see README) and lays them in
# the folder given, under the resource names that JniConnection and Melritia look up.
set -euo pipefail
out=${1:?usage: build.sh OUTPUT_FOLDER}
here=$(cd "$(dirname "$0")" && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
work="$out/../stubs"
mkdir -p "$out" "$work"

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    $(pkg-config --cflags monosgen-2) -o "$work/melritia_jni.so" "$here/native/melritia_jni.c" $(pkg-config --libs monosgen-2)
mcs -nologo -target:library -r:System.Windows.Forms.dll -r:System.Drawing.dll -r:System.Core.dll \
    -out:"$work/SicsClrController.dll" "$here"/engine/*.cs

for framework in v35 v40 v45; do
    cp "$work/melritia_jni.so" "$out/sjc64.melritia.$framework"
    cp "$work/SicsClrController.dll" "$out/scc.melritia.$framework"
    # The threads manager is not used by the stand-in.
    : > "$out/sjtm64.melritia.$framework"
done
# The hardware-key module: a blank placeholder, no key.
: > "$out/melritia_hk64.lic"
