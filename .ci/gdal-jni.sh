#!/usr/bin/env bash
# Builds libgdalalljni.so, the JNI library that the classes of org.gdal:gdal (Maven Central) load,
# from Debian's GDAL: libgdal-dev, swig and the swig interface files of Debian's gdal source package,
# the way GDAL's swig/java build makes it. The library goes to ~/.cache/gdal-jni, which the pom
# puts on java.library.path (~ as Java's user.home has it: the passwd entry); when it is there for
# the installed libgdal-dev, nothing is done. Runs as root (apt-get).
set -Eeuo pipefail
out="$(getent passwd "$(id -u)" | cut -d: -f6)/.cache/gdal-jni"
stamp="$out/libgdal-dev.version"
have() { dpkg-query -W -f='${Status}' "$1" 2>/dev/null | grep -q 'ok installed'; }
if have libgdal-dev && [ -f "$out/libgdalalljni.so" ] \
	&& [ "$(cat "$stamp" 2>/dev/null)" = "$(dpkg-query -W -f='${Version}' libgdal-dev)" ]; then
	exit 0
fi

mkdir -p "$out"
log="$out/build.log"
: > "$log"
trap 'echo "gdal-jni: failed, see $log:" >&2; tail -n 30 "$log" >&2' ERR
echo "gdal-jni: building $out/libgdalalljni.so"

# apt-get source needs deb-src entries: the same archives as the deb ones.
export DEBIAN_FRONTEND=noninteractive
pkgs=""
for p in libgdal-dev swig g++ dpkg-dev; do have "$p" || pkgs="$pkgs $p"; done
srcs=1
apt-cache showsrc gdal >/dev/null 2>&1 || srcs=0
if [ $srcs = 0 ]; then
	if [ -f /etc/apt/sources.list.d/debian.sources ]; then
		sed 's/^Types: deb$/Types: deb-src/' /etc/apt/sources.list.d/debian.sources \
			> /etc/apt/sources.list.d/gdal-jni-src.sources
	else
		sed -n 's/^deb /deb-src /p' /etc/apt/sources.list > /etc/apt/sources.list.d/gdal-jni-src.list
	fi
fi
if [ $srcs = 0 ] || [ -n "$pkgs" ]; then
	apt-get update -qq >>"$log" 2>&1
fi
if [ -n "$pkgs" ]; then
	apt-get install -y -qq --no-install-recommends $pkgs >>"$log" 2>&1
fi

# The source of the installed libgdal-dev, its patches applied.
work="$(mktemp -d)"
trap 'rm -rf "$work"' EXIT
cd "$work"
apt-get source -qq "gdal=$(dpkg-query -W -f='${source:Version}' libgdal-dev)" >>"$log" 2>&1
src="$(echo "$work"/gdal-*/)"

# swig/java/CMakeLists.txt: gdalconst as C, gdal, ogr and osr as C++ (gnm too where GDAL has it),
# each into package org.gdal.<name>; all linked into one library.
mods="gdal ogr osr"
[ -f /usr/include/gdal/gnm.h ] && mods="$mods gnm"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
flags="-fPIC -O2 -fno-strict-aliasing -I/usr/include/gdal -I$jdk/include -I$jdk/include/linux"
swig_java() { # module, -c++ or "", extension of the wrapper
	mkdir -p "java/$1"
	swig -java $2 -I"$src/swig/include" -I"$src/swig/include/java" -I/usr/include/gdal \
		-outdir "java/$1" -package "org.gdal.$1" -o "$1_wrap.$3" "$src/swig/include/$1.i" >>"$log" 2>&1
}
swig_java gdalconst "" c
gcc $flags -c gdalconst_wrap.c >>"$log" 2>&1 &
for m in $mods; do
	swig_java "$m" -c++ cpp
	g++ $flags -c "${m}_wrap.cpp" >>"$log" 2>&1 &
done
for job in $(jobs -p); do wait "$job"; done
g++ -shared -Wl,--no-undefined -o "$out/libgdalalljni.so" ./*_wrap.o -lgdal >>"$log" 2>&1
dpkg-query -W -f='${Version}' libgdal-dev > "$stamp"
echo "gdal-jni: done"
