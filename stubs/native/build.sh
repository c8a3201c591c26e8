#!/usr/bin/env bash
# Builds the stand-ins for the app's native helpers into OUTDIR as libttngclient.so, liboverture.so
# and libtun2socks.so (host executables; see the comment at the top of each .c file).
# Usage: bash stubs/native/build.sh OUTDIR     (CC and CFLAGS may be overridden from the environment)
set -euo pipefail
[ $# -eq 1 ] && [ -n "$1" ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
src="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
out="$1"
cc="${CC:-gcc}"
command -v "$cc" >/dev/null || { echo "build.sh: compiler '$cc' not found" >&2; exit 1; }
mkdir -p "$out"
for pair in ttngclient:libttngclient.so overture:liboverture.so tun2socks:libtun2socks.so; do
    name="${pair%%:*}"; bin="${pair#*:}"
    "$cc" ${CFLAGS:--O2 -Wall} -o "$out/$bin.tmp" "$src/$name.c" \
        || { rm -f "$out/$bin.tmp"; echo "build.sh: compiling $name.c failed" >&2; exit 1; }
    mv -f "$out/$bin.tmp" "$out/$bin"
    echo "build.sh: built $out/$bin"
done
