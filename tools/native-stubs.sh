#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources): builds each C stand-in stubs/NAME.c
# into BUILDDIR/native/libNAME.so, the library System.loadLibrary("NAME") finds through the
# -Djava.library.path that surefire's argLine sets.
# usage: native-stubs.sh BASEDIR BUILDDIR JAVA_HOME
set -euo pipefail
BASE=$1
OUT=$2/native
JDK=$3
mkdir -p "$OUT"
for c in "$BASE"/stubs/*.c; do
  [ -f "$c" ] || continue
  so=$OUT/lib$(basename "$c" .c).so
  newer=$(find "$BASE"/stubs -maxdepth 1 -name '*.h' -newer "$so" 2>/dev/null | head -1 || true)
  [ "$so" -nt "$c" ] && [ "$so" -nt "$0" ] && [ -z "$newer" ] && continue
  ${CC:-gcc} -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o "$so" "$c"
done
