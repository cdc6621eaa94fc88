#!/usr/bin/env bash
# Builds the door unit's native stand-in (stubs/native/doorclient.c) into target/native/libdoorclient.so,
# plus empty shared libraries under the six codec names that DoorManager loads first, so that
# System.loadLibrary of all seven works with -Djava.library.path=target/native. Needs gcc and a JDK.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/native
mkdir -p $out
if [ -z "${JAVA_HOME:-}" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $out/libdoorclient.so stubs/native/doorclient.c
for lib in avformat-57 avutil-55 avcodec-57 swresample-2 avfilter-6 swscale-4; do
  echo "" | gcc -shared -fPIC -x c -o $out/lib$lib.so -
done
