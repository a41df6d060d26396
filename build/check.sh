#!/bin/bash
# Developer check: compiles the given source files (and what they use) without touching target/classes.
# Needs one `mvn generate-sources` first. Usage: build/check.sh path/To.java ...
cd "$(dirname "$0")/.."
out=$(mktemp -d)
javac -nowarn -proc:none -encoding UTF-8 -d "$out" -Xmaxerrs 1000 \
    -cp "target/aar-classes:$(cat target/classpath.txt)" \
    -sourcepath "src/main/java:stubs/src/main/java:target/generated-sources/aapt" "$@"
rc=$?; rm -rf "$out"; exit $rc
