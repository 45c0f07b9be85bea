#!/bin/sh
# Builds the native core library from src/main/cpp (and the native stand-ins under stubs/) with the machine's g++.
set -e
lib=$1; jdk=$2
srcs=$(ls src/main/cpp/*.cpp stubs/*/*.cpp 2>/dev/null || true)
[ -n "$srcs" ] || exit 0
mkdir -p "$(dirname "$lib")"
if [ -f "$lib" ] && [ -z "$(find src/main/cpp stubs -newer "$lib" -name '*.[ch]*' 2>/dev/null)" ]; then exit 0; fi
g++ -std=c++17 -O2 -g -Wall -shared -fPIC -pthread -Isrc/main/cpp -I"$jdk/include" -I"$jdk/include/linux" \
  $(pkg-config --cflags libusb-1.0) $srcs -o "$lib" $(pkg-config --libs libusb-1.0)
