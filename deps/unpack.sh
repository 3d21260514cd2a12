#!/bin/bash
# Unzips each AAR of target/aar into target/aars/<name> and joins every classes.jar and plain jar
# into target/android-libs.jar.
set -e
target=$1
rm -rf "$target/aars" "$target/classes"
mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$target/aars/$name"
  unzip -q -o "$target/aars/$name/classes.jar" -d "$target/classes"
done
for jar in "$target"/aar/*.jar; do
  unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
done
rm -rf "$target/classes/META-INF"
(cd "$target/classes" && jar cf "$target/android-libs.jar" .)
