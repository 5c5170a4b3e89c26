#!/usr/bin/env bash
# The start: builds the app with the example's source folder, then runs StartExample (the device's
# part) under Robolectric, reading commands from this terminal or a pipe. Maven gets no standard
# input, so every command reaches the app. Run it inside stubs/standins.sh to reach the stand-ins;
# their hosts file and trust store come in STANDIN_JVM_ARGS.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -P run test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/example.classpath </dev/null
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Drobolectric.usePreinstrumentedJars=false \
    -Djava.library.path=target/native ${STANDIN_JVM_ARGS:-} \
    -cp "target/test-classes:target/classes:$(cat target/example.classpath):target/aar/monitor/classes.jar" \
    org.junit.runner.JUnitCore com.zalralix.node.StartExample
