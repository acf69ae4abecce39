#!/usr/bin/env bash
# Starts the stand-in proxy with the plug-in: brings the database up, builds the stand-in and the
# plug-in jar, puts the jar into run/plugins and reads typed lines from standard input.
set -eu
cd "$(dirname "$0")/.."
bash database.sh
mvn -q -f stubs/pom.xml install dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mvn -q package -DskipTests
mkdir -p run/plugins
cp target/nanotime.jar run/plugins/
cd run
exec java -cp "../stubs/target/classes:$(cat ../stubs/target/classpath.txt)" net.md_5.bungee.StandInProxy
