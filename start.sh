#!/usr/bin/env bash
# Starts MariaDB, builds the plug-in and the stand-ins, then runs the stand-in proxy with the
# plug-in jar and the TAB stand-in on its class path. It reads console lines from standard input.
set -e
cd "$(dirname "$0")"
bash mariadb.sh
mvn -q -B -f stubs package -DskipTests
mvn -q -B -f stubs/velocity dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "stubs/velocity/target/velocity-1.0.0.jar:$(cat stubs/velocity/target/classpath.txt):stubs/tab/target/tab-1.0.0.jar:target/fppdbtab-1.0.0.jar" \
    com.velocitypowered.api.proxy.ProxyServer
