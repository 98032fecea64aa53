#!/bin/bash
# Builds the stand-in for the Windows native library OSDSyMNative: <out>/libOSDSyMNative.so from
# OSDSyMNative.c, against the JNI header of com.me.osd.winaccess.OSDWinAccessProvider (made with
# `javac -h` from the compiled classes when it is missing or older than the Java source).
# Usage: build.sh <classes dir> <output dir>     e.g. build.sh target/classes target/native
set -euo pipefail

if [ $# -ne 2 ]; then
    echo "usage: $0 <classes dir> <output dir>" >&2
    exit 2
fi
classes=$1
out=$2
here=$(cd "$(dirname "$0")" && pwd)
source_file="$here/../../src/main/java/com/me/osd/winaccess/OSDWinAccessProvider.java"
header="$out/include/com_me_osd_winaccess_OSDWinAccessProvider.h"

if [ -z "${JAVA_HOME:-}" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
command -v gcc >/dev/null || { echo "$0: gcc is needed to build the native stand-in" >&2; exit 1; }

mkdir -p "$out/include"
if [ ! -f "$header" ] || [ "$source_file" -nt "$header" ]; then
    scratch=$(mktemp -d)
    trap 'rm -rf "$scratch"' EXIT
    "$JAVA_HOME/bin/javac" -proc:none -nowarn -encoding UTF-8 -cp "$classes" -d "$scratch" -h "$out/include" "$source_file"
fi

gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -Wno-format-truncation \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I"$out/include" \
    -o "$out/libOSDSyMNative.so" "$here/OSDSyMNative.c"
