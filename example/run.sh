#!/usr/bin/env bash
# Builds the sample plugin bundle and runs the example host on it; needs the library built first
# (target/classes, from the README's build command).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/example
rm -rf "$out" && mkdir -p "$out/bundle" "$out/host"
javac -cp target/classes -d "$out/bundle" example/bundle/example/GainPlugin.java
cp -r example/bundle/META-INF "$out/bundle/"
jar cfm "$out/example-bundle.jar" example/bundle/MANIFEST.MF -C "$out/bundle" .
javac -cp target/classes -d "$out/host" example/ExampleHost.java
java -cp "target/classes:$out/host" ExampleHost "$out/example-bundle.jar"
